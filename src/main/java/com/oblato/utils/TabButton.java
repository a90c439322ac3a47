package com.oblato.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.oblato.silentcallclock.R;

/**
 * One half of a two-button tab: the selected one is filled blue with white text.
 */
public class TabButton extends Button {
	public TabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		int blue = getResources().getColor(R.color.commonBlue);
		int white = getResources().getColor(R.color.colorWhite);
		setBackgroundColor(selected ? blue : white);
		setTextColor(selected ? white : blue);
	}
}
