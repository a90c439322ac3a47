/*
 * Drives the alarm screens end to end under Robolectric, on top of AppTestBase. Each test starts
 * the app, opens screens through activity controllers and follows started intents with next.
 * Pickers are moved with drag, and option rows are clicked through their list adapters. Results
 * are checked both in the views and in the AlarmModel rows read back with storedAlarms.
 */
package com.oblato.silentcallclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.oblato.database.AlarmModel;
import com.oblato.database.SettingModel;
import com.oblato.database.TimerModel;
import com.oblato.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.litepal.crud.DataSupport;


/** The alarm list, adding and editing an alarm, its options and its label. */
public class AlarmScreensTest extends AppTestBase {

	/**
	 * Builds a fresh row from the adapter on each call, so after every click the rows are fetched
	 * again to see the adapter's current state.
	 */
	private static View row(Activity activity, int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	@Test
	public void listShowsAlarmsInOrderTogglesEditsAndDeletesInTwoTaps() {
		startApp();
		AlarmActivity list = open(AlarmActivity.class);
		assertEquals("Please connect the device first", text(list.getWindow().getDecorView(), R.id.text_alarms_warning));
		assertEquals(View.INVISIBLE, list.findViewById(R.id.clocklist).getVisibility());

		connectSpeaker();
		list = open(AlarmActivity.class);
		assertEquals("No Alarms", text(list.getWindow().getDecorView(), R.id.text_alarms_warning));
		// Trigger times are minutes after midnight (810 is 13:30, 720 is 12:00). Repeat bits run
		// from Sunday at 0x01, so 0x22 is Monday plus Friday.
		alarm("Late", 810, 0x22);
		alarm("Early", 0, 0);
		alarm("Noon", 720, 0x7F);
		list = open(AlarmActivity.class);
		assertEquals(View.VISIBLE, list.findViewById(R.id.clocklist).getVisibility());
		// Rows come in trigger-time order, not insertion order: Early (0, shown as 12:00 AM), then
		// Noon, then Late.
		assertEquals("12:00 AM", text(row(list, R.id.clocklist, 0), R.id.alarm_time_text));
		assertEquals("Early, Never", text(row(list, R.id.clocklist, 0), R.id.alarm_desc_text));
		assertEquals("12:00 PM", text(row(list, R.id.clocklist, 1), R.id.alarm_time_text));
		assertEquals("1:30 PM", text(row(list, R.id.clocklist, 2), R.id.alarm_time_text));
		assertEquals("Late, Mon Fri", text(row(list, R.id.clocklist, 2), R.id.alarm_desc_text));
		// A row built after the format switch shows the 24-hour time without the list being
		// reloaded.
		LogicCenter.getInstance().getSettings().setTimeFormat12(false);
		assertEquals("13:30", text(row(list, R.id.clocklist, 2), R.id.alarm_time_text));

		// storedAlarms is sorted by time, so get(0) is Early, the alarm whose toggle was tapped.
		row(list, R.id.clocklist, 0).findViewById(R.id.alarm_action_btn).performClick();
		assertEquals(0, storedAlarms().get(0).getState());

		// The backward button switches the list into edit mode and becomes "Done"; the rows then
		// show an arrow.
		click(list, R.id.button_backward);
		assertEquals("Done", ((TextView) list.findViewById(R.id.button_backward)).getText().toString());
		View edited = row(list, R.id.clocklist, 2);
		assertEquals(View.VISIBLE, edited.findViewById(R.id.alarm_arrow_imgv).getVisibility());
		// Deleting takes two taps: the left button reveals the right one, which removes the alarm
		// from both the database and LogicCenter.
		edited.findViewById(R.id.alarm_left_delete_btn).performClick();
		View deleting = row(list, R.id.clocklist, 2);
		assertEquals(View.VISIBLE, deleting.findViewById(R.id.alarm_right_delete_btn).getVisibility());
		deleting.findViewById(R.id.alarm_right_delete_btn).performClick();
		assertEquals(2, storedAlarms().size());
		assertEquals(2, LogicCenter.getInstance().getAlarms().size());

		// In edit mode a row tap opens the editor with alarmType 1 and the row's position as
		// alarmIndex.
		row(list, R.id.clocklist, 1).performClick();
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(1, edit.getIntExtra("alarmType", 0));
		assertEquals(1, edit.getIntExtra("alarmIndex", 0));

		click(list, R.id.button_backward);
		// As the list shrinks, row 0 is each remaining alarm in turn. Emptying it brings back the
		// warning and hides the backward button.
		row(list, R.id.clocklist, 0).findViewById(R.id.alarm_left_delete_btn).performClick();
		row(list, R.id.clocklist, 0).findViewById(R.id.alarm_right_delete_btn).performClick();
		row(list, R.id.clocklist, 0).findViewById(R.id.alarm_left_delete_btn).performClick();
		row(list, R.id.clocklist, 0).findViewById(R.id.alarm_right_delete_btn).performClick();
		assertEquals("No Alarms", text(list.getWindow().getDecorView(), R.id.text_alarms_warning));
		assertEquals(View.INVISIBLE, list.findViewById(R.id.button_backward).getVisibility());
	}

	@Test
	public void addSavesThePickedTimeAndCancelLeavesNothing() {
		startApp();
		connectSpeaker();
		AlarmActivity list = open(AlarmActivity.class);
		click(list, R.id.button_forward);
		NewAlarmActivity add = next(list, NewAlarmActivity.class);
		assertEquals("Add Alarm", ((TextView) add.findViewById(R.id.text_title)).getText().toString());
		click(add, R.id.button_backward);
		assertTrue(add.isFinishing());
		assertEquals(0, storedAlarms().size());

		click(list, R.id.button_forward);
		add = next(list, NewAlarmActivity.class);
		// drag moves 0.35 of the picker height per item, which equals PickerView's spacing of 2.8
		// × (h/4)/2. So −1 steps exactly one item, and 30 or 100 stop at the first item.
		drag(add, R.id.clock_hour_pv, 30);
		drag(add, R.id.clock_minute_pv, 100);
		drag(add, R.id.clock_minute_pv, -1);
		drag(add, R.id.clock_apm_pv, 2);
		// After this tap the saved alarm has snooze off.
		add.findViewById(R.id.clock_snooze_btn).performClick();
		click(add, R.id.button_forward);
		assertEquals(1, storedAlarms().size());
		// The first hour item, the second minute item and the first period item store 1, one
		// minute past midnight.
		assertEquals(1, storedAlarms().get(0).getTriggerTime());
		assertFalse(storedAlarms().get(0).isSnooze());

		click(list, R.id.button_forward);
		// peek leaves the intent for next to take. Adding uses alarmType 0, and alarmIndex is 1
		// here, with one alarm stored.
		Intent plus = shadowOf(list).peekNextStartedActivity();
		assertEquals(0, plus.getIntExtra("alarmType", -1));
		assertEquals(1, plus.getIntExtra("alarmIndex", -1));
		add = next(list, NewAlarmActivity.class);
		// This picks the second hour item, the first minute and, with −2 stopping at the last
		// item, the second period. That gives 780, which is 13:00.
		drag(add, R.id.clock_hour_pv, 30);
		drag(add, R.id.clock_hour_pv, -1);
		drag(add, R.id.clock_minute_pv, 100);
		drag(add, R.id.clock_apm_pv, -2);
		click(add, R.id.button_forward);
		assertEquals(780, storedAlarms().get(1).getTriggerTime());

		LogicCenter.getInstance().getSettings().setTimeFormat12(false);
		click(list, R.id.button_forward);
		add = next(list, NewAlarmActivity.class);
		// The 24-hour pickers are separate views: 30 then −23 lands on hour index 23, and −100
		// stops at minute 59, giving 1439.
		drag(add, R.id.clock_hour_pv_24, 30);
		drag(add, R.id.clock_hour_pv_24, -23);
		drag(add, R.id.clock_minute_pv_24, -100);
		click(add, R.id.button_forward);
		assertEquals(23 * 60 + 59, storedAlarms().get(2).getTriggerTime());
		// onResume is called through reflection because it is protected; it rebuilds the list with
		// all three alarms.
		ReflectionHelpers.callInstanceMethod(list, "onResume");
		assertEquals(3, ((ListView) list.findViewById(R.id.clocklist)).getAdapter().getCount());
	}

	@Test
	public void editFillsTheScreenDoneWritesBackAndCancelChangesNothing() {
		startApp();
		// 450 is 7:30 AM and 0x02 is Monday. Sound and fade are changed on the object after save
		// and not stored again.
		AlarmModel alarm = alarm("Work", 450, 0x02);
		alarm.setSound(3);
		alarm.setFade(2);
		Intent intent = new Intent().putExtra("alarmType", 1).putExtra("alarmIndex", 0);
		NewAlarmActivity edit = open(intent, NewAlarmActivity.class);
		assertEquals("Edit Alarm", ((TextView) edit.findViewById(R.id.text_title)).getText().toString());
		assertEquals("Every Monday", text(edit.getWindow().getDecorView(), R.id.clock_repeat_text));
		assertEquals("Work", text(edit.getWindow().getDecorView(), R.id.clock_label_text));
		assertEquals("High/Low Frequency", text(edit.getWindow().getDecorView(), R.id.clock_sound_text));
		assertEquals("20 Seconds", text(edit.getWindow().getDecorView(), R.id.clock_fade_text));
		// −1 moves the period to PM; cancelling leaves the stored time at 450.
		drag(edit, R.id.clock_apm_pv, -1);
		click(edit, R.id.button_backward);
		assertEquals(450, storedAlarms().get(0).getTriggerTime());

		edit = open(intent, NewAlarmActivity.class);
		drag(edit, R.id.clock_apm_pv, -1);
		// Done writes back into the same object and row: 450 + 720 = 1170, and there is still one
		// row.
		click(edit, R.id.button_forward);
		assertEquals(1170, alarm.getTriggerTime());
		assertEquals(1, storedAlarms().size());
		assertEquals(1170, storedAlarms().get(0).getTriggerTime());
	}

	@Test
	public void optionsCommitOnBackAndLabelKeepsTheName() {
		startApp();
		NewAlarmActivity add = open(NewAlarmActivity.class);
		add.findViewById(R.id.clock_repeat_view).performClick();
		OptionsActivity repeat = next(add, OptionsActivity.class);
		// Row 6 is tapped twice, so it ends unselected. Only rows 1 and 5 stay chosen, shown as
		// "Mon Fri".
		row(repeat, R.id.optionList, 1).performClick();
		row(repeat, R.id.optionList, 5).performClick();
		row(repeat, R.id.optionList, 6).performClick();
		row(repeat, R.id.optionList, 6).performClick();
		assertEquals(View.VISIBLE, row(repeat, R.id.optionList, 5).findViewById(R.id.entity_select_btn).getVisibility());
		// Backward commits the choice, and onResume is called by hand as returning to the add
		// screen would.
		click(repeat, R.id.button_backward);
		ReflectionHelpers.callInstanceMethod(add, "onResume");
		assertEquals("Mon Fri", text(add.getWindow().getDecorView(), R.id.clock_repeat_text));

		add.findViewById(R.id.clock_sound_view).performClick();
		OptionsActivity sound = next(add, OptionsActivity.class);
		// Sound rows are single choice: each tap previews its sound in a new MediaPlayer, releases
		// the previous one to END and clears the other rows.
		row(sound, R.id.optionList, 3).performClick();
		MediaPlayer first = (MediaPlayer) ReflectionHelpers.getField(sound, "mediaPlayer");
		row(sound, R.id.optionList, 4).performClick();
		MediaPlayer preview = (MediaPlayer) ReflectionHelpers.getField(sound, "mediaPlayer");
		assertTrue(preview.isPlaying());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertEquals(View.INVISIBLE, row(sound, R.id.optionList, 0).findViewById(R.id.entity_select_btn).getVisibility());
		// Leaving the sound screen releases the preview player too.
		click(sound, R.id.button_backward);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
		add.findViewById(R.id.clock_fade_view).performClick();
		OptionsActivity fade = next(add, OptionsActivity.class);
		row(fade, R.id.optionList, 5).performClick();
		click(fade, R.id.button_backward);
		ReflectionHelpers.callInstanceMethod(add, "onResume");
		assertEquals("Soothing", text(add.getWindow().getDecorView(), R.id.clock_sound_text));
		assertEquals("5 Minutes", text(add.getWindow().getDecorView(), R.id.clock_fade_text));

		add.findViewById(R.id.clock_label_view).performClick();
		LabelActivity label = next(add, LabelActivity.class);
		EditText name = (EditText) label.findViewById(R.id.editTextLabel);
		// The label screen opens with the default name "Alarm". Done on the keyboard keeps the
		// typed name and finishes the screen.
		assertEquals("Alarm", name.getText().toString());
		name.setText("Gym");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(label.isFinishing());
		ReflectionHelpers.callInstanceMethod(add, "onResume");
		assertEquals("Gym", text(add.getWindow().getDecorView(), R.id.clock_label_text));

		// The same options screen sets the snooze duration. It saves it to SettingModel and also
		// to the "setting_selected" preference, read as an Integer because the default 5 is one.
		SettingsActivity settings = open(SettingsActivity.class);
		settings.findViewById(R.id.setting_snooze_duration_view).performClick();
		OptionsActivity snooze = next(settings, OptionsActivity.class);
		row(snooze, R.id.optionList, 2).performClick();
		click(snooze, R.id.button_backward);
		assertEquals(2, DataSupport.findFirst(SettingModel.class, true).getSnooze());
		assertEquals(2, SharedPreferencesUtils.getParam(settings, "setting_selected", 5));

		TimerActivity timer = open(TimerActivity.class);
		// The timer's end sound uses the options screen as well and is stored on TimerModel.
		timer.findViewById(R.id.timer_end_view).performClick();
		OptionsActivity timerSound = next(timer, OptionsActivity.class);
		row(timerSound, R.id.optionList, 1).performClick();
		click(timerSound, R.id.button_backward);
		assertEquals(1, DataSupport.findFirst(TimerModel.class, true).getSound());
	}

	@Test
	public void repeatDaysAreNamed() {
		// Bits run from Sunday (0x01) to Saturday (0x40). A single day reads "Every <day>", all
		// seven read "Every Day", and any other set lists short names from Sunday on, so 0x41
		// gives "Sun Sat".
		assertEquals("Never", NewAlarmActivity.getFormatedRepeatDays(0));
		assertEquals("Every Day", NewAlarmActivity.getFormatedRepeatDays(0x7F));
		assertEquals("Every Sunday", NewAlarmActivity.getFormatedRepeatDays(0x01));
		assertEquals("Every Saturday", NewAlarmActivity.getFormatedRepeatDays(0x40));
		assertEquals("Sun Sat", NewAlarmActivity.getFormatedRepeatDays(0x41));
		assertEquals("Mon Tue Wed Thu Fri", NewAlarmActivity.getFormatedRepeatDays(0x3E));
	}
}
