/*
 * Shows the stored alarms in a list and lets the user edit, delete, toggle or add them. The alarms
 * live in LogicCenter's list; alarmEntityList holds one AlarmEntity per alarm at the same index,
 * carrying only that row's display mode, and AlarmAdapter reads both. onResumeAction brings the
 * entity list up to length, resets every row to normal and shows either the list or a warning,
 * depending on the connection state in LogicCenter.rootActivity. It also reruns on each
 * "oblato.action.alarm" broadcast. Row callbacks from the adapter pass a list position and must
 * keep both lists in step.
 */
package com.oblato.silentcallclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.oblato.adapter.AlarmAdapter;
import com.oblato.database.AlarmModel;
import com.oblato.entity.AlarmEntity;
import com.oblato.utils.Constant;

import java.util.ArrayList;
import java.util.List;

public class AlarmActivity extends BaseActivity {
	private static final String TAG = AlarmActivity.class.getSimpleName();

	private ListView listViewAlarm;
	private AlarmAdapter alarmAdapter;

	private TextView textViewWarning;
	/**
	 * Mode for the whole list, normal or edit; every row entity is set to it on resume and on
	 * toggle.
	 */
	private int alarm_list_state = Constant.ALARM_LIST_STATE_NORMAL;
	
	private boolean isShadowVisible = true;
	private boolean isFastScroll;
	private boolean addPadding;
	private boolean hasHeaderAndFooter;
	
	/**
	 * Positions must match LogicCenter.getInstance().getAlarms(); this list only grows in
	 * onResumeAction and only shrinks in clockDelete.
	 */
	private List<AlarmEntity> alarmEntityList = null;
	private MyBroadcastReceiver myBroadcastReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_alarm);
		setTitle("Alarm");

		textViewWarning = (TextView) findViewById(R.id.text_alarms_warning);
		listViewAlarm = (ListView) findViewById(R.id.clocklist);

		alarmEntityList = new ArrayList<AlarmEntity>();
		// One entity per stored alarm; for example, 3 alarms give 3 entities in normal state.
		List<AlarmModel> alarms= LogicCenter.getInstance().getAlarms();
		for(int i = 0; i < alarms.size(); i++) {
			alarmEntityList.add(new AlarmEntity());
		}

		// The adapter receives these same list references, so later changes to either list show
		// after notifyDataSetChanged.
		alarmAdapter  = new AlarmAdapter(this, alarms, alarmEntityList);
		
		listViewAlarm.setAdapter(alarmAdapter);

		//注册刷新闹钟列表的广播
        myBroadcastReceiver = new MyBroadcastReceiver();
        // Any "oblato.action.alarm" broadcast reruns onResumeAction, so alarm changes made
        // elsewhere reach this list.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("oblato.action.alarm");
        registerReceiver(myBroadcastReceiver , intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(myBroadcastReceiver);
	}

	@Override
	protected void onBackward(View view) {
		super.onBackward(view);
		// Edit/Done only toggles the mode when there is at least one row.
		if ((alarmEntityList != null) && (alarmEntityList.size() != 0)) {
			clockListToggleState();
			alarmRefresh();
		}
	}
	@Override
	protected void onForward(View view) {
		super.onForward(view);
		Intent editClockIntent = new Intent(this, NewAlarmActivity.class);
		editClockIntent.putExtra("alarmType", Constant.ALARM_TYPE_ADD);
		// A new alarm's index is the current count, the slot after the last; with 2 alarms it is
		// 2.
		editClockIntent.putExtra("alarmIndex", LogicCenter.getInstance().getAlarms().size());
		startActivity(editClockIntent);	
	}

	@Override
	protected void onResume() {
		super.onResume();
		onResumeAction();
	}
	
	private void onResumeAction() {
		// Adds entities only when alarms outnumber them, e.g. after an add there are 3 alarms and
		// 2 entities, so one is added; a zero or negative difference runs no iterations and
		// removes nothing.
		int lenEntity = LogicCenter.getInstance().getAlarms().size() - alarmEntityList.size();

		for (int i = 0; i < lenEntity; i++) {
			alarmEntityList.add(new AlarmEntity());
		}
		alarm_list_state = Constant.ALARM_LIST_STATE_NORMAL;
		LogicCenter.getInstance().getSettings();
		
		for (int i = 0; i < alarmEntityList.size(); i++) {
			AlarmEntity alarmEntity = alarmEntityList.get(i);
			// Resuming always leaves every row in normal mode, which undoes the edit marks
			// alarmSelect sets before opening NewAlarmActivity.
			alarmEntity.state = alarm_list_state;
		}

		// The list is shown only when the speaker is connected or the vibrator is.
		if (LogicCenter.rootActivity.getSpeakerConn() || (LogicCenter.rootActivity.getVibratorConn() == RootActivity.CONNECT_STATE_CONNECTED)) {
			showForwardView(R.string.text_more, 30f, true);
			listViewAlarm.setVisibility(View.VISIBLE);

			// With rows present, the backward button shows Edit or Done through
			// updateNavigatonBarState; with none, it is hidden and "No Alarms" is shown.
			if (alarmEntityList.size() > 0) {
				updateNavigatonBarState();
				textViewWarning.setVisibility(View.INVISIBLE);
			} else {
				showBackwardView(R.string.text_edit, false);
				textViewWarning.setText("No Alarms");
				textViewWarning.setVisibility(View.VISIBLE);
			}
		} else {
			showForwardView(R.string.text_more, false);
			showBackwardView(R.string.text_edit, false);
			textViewWarning.setText("Please connect the device first");
			textViewWarning.setVisibility(View.VISIBLE);
			listViewAlarm.setVisibility(View.INVISIBLE);
		}

		alarmRefresh();
	}

	/**
	 * onBackward calls this and refreshes the list afterwards, so the new mode reaches both the
	 * button and every row before the redraw.
	 */
	private void clockListToggleState() {
		if ( alarm_list_state == Constant.ALARM_LIST_STATE_NORMAL ) {
			alarm_list_state = Constant.ALARM_LIST_STATE_EDIT;
		} else {
			alarm_list_state = Constant.ALARM_LIST_STATE_NORMAL;
		}
		// 调整底部按钮
		updateNavigatonBarState();
		// 更新表状态
		updateAlarmListState();
	}

	private void updateAlarmListState() {
		for (int i = 0; i < alarmEntityList.size(); i++) {
			AlarmEntity alarmEntity = alarmEntityList.get(i);
			alarmEntity.state = alarm_list_state;
		}
	}

	private void updateNavigatonBarState() {
		if (alarm_list_state == Constant.ALARM_LIST_STATE_NORMAL) {
			showBackwardView(R.string.text_edit, true);
		} else {
			showBackwardView(R.string.text_done, true);
		}
	}

	private static IntentFilter makeAudioUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		return intentFilter;
	}

	//list更新界面
	private void alarmRefresh() {
		// Only redraws; callers must already have changed the alarm or entity lists.
		alarmAdapter.notifyDataSetChanged();
	}

	//删除list中的一项
	public void clockDelete(int count) {
		// Removes the alarm from LogicCenter and then the entity at the same index, so positions
		// stay aligned; count must be valid in both lists.
		LogicCenter.getInstance().removeAlarmModel(count);
		alarmEntityList.remove(count);

		alarmRefresh();
		// Deleting the last alarm drops back to normal mode and shows the empty warning, matching
		// the empty branch of onResumeAction.
		if (alarmEntityList.size() == 0) {
			alarm_list_state = Constant.ALARM_LIST_STATE_NORMAL;
			showBackwardView(R.string.text_edit, false);
			textViewWarning.setText("No Alarms");
			textViewWarning.setVisibility(View.VISIBLE);
		}
	}
	
	public void alarmTurnEdit(int count) {
		AlarmEntity alarmEntity = alarmEntityList.get(count);
		// Marks only this row, whereas clockListToggleState marks every row.
		alarmEntity.state = Constant.ALARM_LIST_STATE_EDIT;
		alarmRefresh();
	}

	public void alarmTurnDelete(int count) {
		AlarmEntity alarmEntity = alarmEntityList.get(count);
		alarmEntity.state = Constant.ALARM_LIST_STATE_DELETE;
		alarmRefresh();
	}

	public void alarmToggleEnable(int count) {
		AlarmEntity alarmEntity = alarmEntityList.get(count);
		// A row in edit mode ignores the enable toggle.
		if (alarmEntity.state == Constant.ALARM_LIST_STATE_EDIT) {
			return;
		}
		AlarmModel alarmModel = LogicCenter.getInstance().getAlarmModel(count);
		// Flips the state and writes it through LitePal's save(); e.g. an open alarm becomes
		// AlarmStateClose.
		if (alarmModel.getState() == Constant.AlarmStateClose) {
			alarmModel.setState(Constant.AlarmStateOpen);
		} else {
			alarmModel.setState(Constant.AlarmStateClose);
		}
		alarmModel.save();	
		
		alarmRefresh();
	}

	public void alarmSelect(int count) {
		Log.e(TAG, "alarmSelect");

		// Every row goes into edit mode before the editor opens; onResumeAction puts them back to
		// normal when this screen returns.
		for (int i = 0; i < alarmEntityList.size(); i++) {
			AlarmEntity alarmEntity = alarmEntityList.get(i);
			alarmEntity.state = Constant.ALARM_LIST_STATE_EDIT;
		}
		Intent newAlarmIntent = new Intent(this, NewAlarmActivity.class);
		newAlarmIntent.putExtra("alarmType", Constant.ALARM_TYPE_MOD);
		newAlarmIntent.putExtra("alarmIndex", count);
		startActivity(newAlarmIntent);
	}

	/**
	 * Same launch as onForward: ALARM_TYPE_ADD with the next free index.
	 */
	public void buttonAddPressed(int clockCount) {
		Log.e(TAG, "buttonAddPressed");
		Intent newAlarmIntent = new Intent(this, NewAlarmActivity.class);
		newAlarmIntent.putExtra("alarmType", Constant.ALARM_TYPE_ADD);
		newAlarmIntent.putExtra("alarmIndex", LogicCenter.getInstance().getAlarms().size());
		startActivity(newAlarmIntent);
	}

	/**
	 * Inner class so that onReceive can call onResumeAction on the enclosing activity instance.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e(TAG, "receive action");
			onResumeAction();
		}
	}

}
