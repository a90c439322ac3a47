package com.oblato.silentcallclock;

import android.app.Activity;
import android.content.Intent;

/**
 * The Clock tab. Each time it comes to the front it opens the full-screen clock, whose close
 * brings RootActivity back to the Connect tab.
 */
public class ClockActivity extends Activity
{
	@Override
	protected void onResume()
	{
		super.onResume();
		startActivity(new Intent(this, ClockScreenActivity.class));
	}
}
