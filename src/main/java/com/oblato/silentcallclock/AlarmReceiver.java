/*
 * Receives the broadcast for a fired alarm and opens AlertsActivity in alarm mode for that alarm's
 * uniqueId.
 */
package com.oblato.silentcallclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblato.utils.Constant;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra yields 0, which is passed on unchanged.
		long uniqueId = intent.getLongExtra(Constant.MSG_UNIQUE_ID, 0);
		//给用户以提示
		Intent i = new Intent(context, AlertsActivity.class);
		i.putExtra(Constant.MSG_CLOCK_TYPE, true);
		i.putExtra(Constant.MSG_UNIQUE_ID, uniqueId);
		// Needed because the activity is started from a receiver's context rather than from an
		// activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}
