/*
 * Alert screen shown when an alarm or timer fires. The MSG_CLOCK_TYPE extra picks the branch: true
 * looks the alarm up by uniqueId through LogicCenter and builds an Alarm dialog, which gets a
 * snooze button only when the alarm has snooze on; false builds a Timer dialog. Every button
 * finishes the activity.
 */
package com.oblato.silentcallclock;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.oblato.database.AlarmModel;
import com.oblato.utils.Constant;
import com.oblato.utils.CustomDialog;

public class AlertsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Intent intent = getIntent();
		long uniqueId = intent.getLongExtra(Constant.MSG_UNIQUE_ID, 0);
		// A missing extra defaults to alarm mode.
		boolean clockType = intent.getBooleanExtra(Constant.MSG_CLOCK_TYPE, true);

		CustomDialog dialog = null;
		if (clockType) {
			// uniqueId is the value AlarmReceiver copied from the broadcast.
			AlarmModel alarmModel = LogicCenter.getInstance().findAlarm(uniqueId);
			// A switched-off alarm closes the screen before any dialog is built.
			if (alarmModel.getState() == Constant.AlarmStateClose) {
				finish();
				return;
			}
			// Snooze-enabled alarms get a second, negative button; like the confirm button, its
			// handler calls finish().
			if (alarmModel.isSnooze()) {
				dialog = new CustomDialog.Builder(this)
					.setTitle("Alarm")
					.setPositiveButton(R.string.alarm_confirm,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AlertsActivity.this.finish();
							}})
					.setNegativeButton(R.string.alarm_snooze,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AlertsActivity.this.finish();
							}})
					.create();
			} else {
				dialog = new CustomDialog.Builder(this)
					.setTitle("Alarm")
					.setPositiveButton(R.string.alarm_confirm,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AlertsActivity.this.finish();
							}})
					.create();
			}
		} else {
			dialog = new CustomDialog.Builder(this)
				.setTitle("Timer")
				.setPositiveButton(R.string.timer_done,
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AlertsActivity.this.finish();
						}})
				.create();
		}
		// Touches outside the dialog do not dismiss it, so the user has to press a button to close
		// the screen.
		dialog.setCanceledOnTouchOutside(false); 
		dialog.show();
	}
}
