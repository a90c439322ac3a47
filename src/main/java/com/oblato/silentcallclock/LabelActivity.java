/*
 * Edits the name of the alarm held by LogicCenter: the field opens with the current name and the
 * cursor after its last character, and the keyboard is shown half a second later. Pressing Done on
 * the keyboard or the back control writes the text back into the alarm model and closes the
 * screen, while the Go action is consumed with no effect.
 */
package com.oblato.silentcallclock;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class LabelActivity extends BaseActivity
{
	private EditText editText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_label);
		setTitle("Label");
		showBackwardView(R.string.text_back, true);
		
		editText = (EditText) findViewById(R.id.editTextLabel);
		String name = LogicCenter.getInstance().getAlarmModel().getName();
		editText.setText(name);
		editText.setSelection(name.length());
		
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if ( actionId == EditorInfo.IME_ACTION_DONE )
				{
					goBack();
					handled = true;
				}
				else if ( actionId == EditorInfo.IME_ACTION_GO )
					handled = true;
				
				return handled;
			}
		});
		
		// Show the soft keyboard after a short delay
		final Timer timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				InputMethodManager inputManager = (InputMethodManager)
						editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				
				// Opens the soft keyboard
				inputManager.showSoftInput(editText, 0);
				// Its one task done, the timer ends its thread.
				timer.cancel();
			}
		}, 500);
	}

	@Override
	protected void onBackward(View view)
	{
		super.onBackward(view);
		
		goBack();
	}
	
	private void goBack()
	{
		LogicCenter.getInstance().getAlarmModel().setName(editText.getText().toString());
		finish();
	}
}
