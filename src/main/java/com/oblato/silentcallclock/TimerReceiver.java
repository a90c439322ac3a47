/*
 * Turns a timer broadcast into the alert screen, passing its unique id (0 if absent) to
 * AlertsActivity with the clock-type flag false.
 */
package com.oblato.silentcallclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblato.utils.Constant;

public class TimerReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		long id = intent.getLongExtra(Constant.MSG_UNIQUE_ID, 0);
		Intent newIntent = new Intent(context, AlertsActivity.class);
		newIntent.putExtra(Constant.MSG_UNIQUE_ID, id);
		newIntent.putExtra(Constant.MSG_CLOCK_TYPE, false);
	    // A receiver's context is not an activity, so FLAG_ACTIVITY_NEW_TASK is required to start
	    // one.
	    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
	    context.startActivity(newIntent);
	}
	
}
