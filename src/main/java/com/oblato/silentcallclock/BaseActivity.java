/*
 * Gives subclasses a shared title bar. onCreate installs a frame holding a title, two buttons and
 * a content area. The overridden setContentView then inflates each subclass layout into that
 * content area. Clicks on the three bar views go to empty hooks that subclasses override, and
 * setTitle reaches the bar's title through onTitleChanged.
 */
package com.oblato.silentcallclock;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * A title bar (backward button, title, forward button) above the screen's own layout. The buttons
 * stay hidden until a screen shows them.
 */
public class BaseActivity extends Activity implements View.OnClickListener
{
	private TextView titleView;
	private Button backwardButton;
	private Button forwardButton;
	private ViewGroup contentLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The Android window must have this feature set before any content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// This calls super because the override below would try to inflate into contentLayout,
		// which does not exist yet.
		super.setContentView(R.layout.activity_title);

		titleView = (TextView) findViewById(R.id.text_title);
		backwardButton = (Button) findViewById(R.id.button_backward);
		forwardButton = (Button) findViewById(R.id.button_forward);
		contentLayout = (ViewGroup) findViewById(R.id.layout_content);

		titleView.setOnClickListener(this);
		backwardButton.setOnClickListener(this);
		forwardButton.setOnClickListener(this);
	}

	/**
	 * A subclass must call super.onCreate first, or contentLayout is still null here. Removing the
	 * old views makes a second call replace the content instead of stacking it.
	 */
	@Override
	public void setContentView(int layoutResID)
	{
		contentLayout.removeAllViews();
		LayoutInflater.from(this).inflate(layoutResID, contentLayout);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		super.onTitleChanged(title, color);
		titleView.setText(title);
	}

	protected void showBackwardView(int textRes, boolean show)
	{
		backwardButton.setText(textRes);
		// INVISIBLE hides the button but keeps its space in the layout.
		backwardButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	protected void showForwardView(int textRes, boolean show)
	{
		forwardButton.setText(textRes);
		forwardButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	protected void showForwardView(int textRes, float textSize, boolean show)
	{
		// The size is in scaled pixels, as TextView.setTextSize(float) takes it, and it is applied
		// before the text changes.
		forwardButton.setTextSize(textSize);
		showForwardView(textRes, show);
	}

	protected void onBackward(View backwardView)
	{
	}

	protected void onForward(View forwardView)
	{
	}

	protected void onTitleClick(View titleView)
	{
	}

	@Override
	public void onClick(View view)
	{
		// Only these three views are registered, so any other view reaching here is the title.
		if (view == backwardButton)
			onBackward(view);
		else if (view == forwardButton)
			onForward(view);
		else
			onTitleClick(view);
	}
}
