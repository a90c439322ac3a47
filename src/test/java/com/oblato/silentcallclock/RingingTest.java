/*
 * Drives LogicCenter's alarm runner and the alert dialogs under Robolectric's main looper. tick()
 * fires alarms that are due, and idleFor advances looper time so delayed dialogs, volume fades,
 * snoozes and timeouts run. Private LogicCenter state is read through reflection: the soundPoolMap
 * of players and the sos torch object. Stored rows are compared with the in-memory models to check
 * what dismiss and snooze write to the database.
 */
package com.oblato.silentcallclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.oblato.database.AlarmModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

/** Ringing and the alert screen, with the runner's rules they rest on. */
public class RingingTest extends AppTestBase {

	/**
	 * Moves the main looper's clock forward by the given seconds and runs every task that falls
	 * due in that span.
	 */
	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Returns null for a view that is not VISIBLE, so a test can assert that a button, such as
	 * Snooze with snooze off, is hidden.
	 */
	private static String text(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	/**
	 * Reads LogicCenter's private soundPoolMap, keyed by the alarm's unique id; gives null when
	 * that alarm has no player.
	 */
	private static MediaPlayer player(AlarmModel alarm) {
		Map<Long, MediaPlayer> players = ReflectionHelpers.getField(LogicCenter.getInstance(), "soundPoolMap");
		return players.get(alarm.getUniqueId());
	}

	/** The stored row of the given alarm. */
	private static AlarmModel stored(AlarmModel alarm) {
		// Linear search over the stored rows; returns null when no row has that unique id.
		for (AlarmModel row : storedAlarms())
			if (row.getUniqueId() == alarm.getUniqueId())
				return row;
		return null;
	}

	/** The app running with the speaker and vibrator connected and the torch off. */
	private BluetoothGatt ready() throws Exception {
		startApp();
		connectSpeaker();
		// Turning the torch off keeps the sos field null in tests that do not cover the strobe;
		// the returned GATT lets tests inspect vibrator writes.
		LogicCenter.getInstance().getSettings().setLedFlashAlerts(false);
		return connectVibrator();
	}

	@Test
	public void ringingShowsTheDialogPlaysVibratesAndDismissSwitchesAOneShotOff() throws Exception {
		BluetoothGatt gatt = ready();
		// 6:59:50 is 10 seconds before 420 (7:00); the tick marks the alarm state 2 at once, but
		// the dialog only shows after the looper idles those 10 seconds.
		setClock(Calendar.WEDNESDAY, 6, 59, 50);
		AlarmModel alarm = alarm("Wake", 420, 0);
		// With fade 2, the player starts at volume 0 and is at 1/40 after 500 ms, as checked
		// below.
		alarm.setFade(2);
		// Other is saved with trigger time 420; the checks at the end show its stored name, fade 0
		// and state 0 after Wake is dismissed.
		AlarmModel other = alarm("Other", 421, 0);
		other.setTriggerTime(420);
		other.save();
		tick();
		assertEquals(2, stored(alarm).getState());
		assertNull(ShadowDialog.getLatestDialog());
		idleFor(10);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Wake", text(dialog, R.id.dialog_title));
		assertEquals("Dismiss", text(dialog, R.id.dialog_positive_btn));
		assertEquals("Snooze", text(dialog, R.id.dialog_negative_btn));
		assertTrue(player(alarm).isPlaying());
		assertEquals(0f, shadowOf(player(alarm)).getLeftVolume(), 0f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1f / 40, shadowOf(player(alarm)).getLeftVolume(), 1e-6f);
		// The latest vibrator write while ringing; the dismiss below must replace it with the
		// other command checked there.
		assertArrayEquals(new byte[]{(byte) 0xFE, 3, 5, 0, 1}, shadowOf(gatt).getLatestWrittenBytes());
		assertNull(ReflectionHelpers.getField(LogicCenter.getInstance(), "sos"));

		MediaPlayer sound = player(alarm);
		// Back does not close the ringing dialog; only its buttons do.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.dialog_positive_btn).performClick();
		assertTrue(!dialog.isShowing());
		assertTrue(!sound.isPlaying());
		assertArrayEquals(new byte[]{(byte) 0xFE, 3, 0, 0, 0}, shadowOf(gatt).getLatestWrittenBytes());
		// A one-shot alarm (repeat 0) is left at state 0 after dismiss, both in its stored row and
		// in LogicCenter's in-memory list.
		assertEquals(0, stored(alarm).getState());
		assertEquals(0, LogicCenter.getInstance().getAlarms().get(0).getState());
		assertEquals("Other", stored(other).getName());
		assertEquals(0, stored(other).getFade());
		assertEquals(0, stored(other).getState());
	}

	@Test
	public void dismissKeepsARepeatingAlarmAndSnoozeRingsAgain() throws Exception {
		// Repeat mask 0x7F at 6:59:55; after 5 seconds the dialog shows, and dismiss leaves a
		// repeating alarm at state 1 rather than 0.
		ready();
		setClock(Calendar.WEDNESDAY, 6, 59, 55);
		AlarmModel alarm = alarm("Daily", 420, 0x7F);
		tick();
		idleFor(5);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
		assertEquals(1, stored(alarm).getState());

		// State is set to 2 before each direct call to triggerActionAlert, as every test here does
		// before raising the alert by hand.
		alarm.setState(2);
		setClock(Calendar.WEDNESDAY, 7, 0, 10);
		LogicCenter.getInstance().triggerActionAlert(alarm, 0);
		Dialog first = ShadowDialog.getLatestDialog();
		first.findViewById(R.id.dialog_negative_btn).performClick();
		assertEquals(2, stored(alarm).getState());
		// Snooze at 7:00:10 moves the next trigger from 420 to 425, five minutes on; idling five
		// minutes then shows a new dialog and the player runs again.
		assertEquals(425, alarm.getNextTriggerTime());
		idleFor(5 * 60);
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again != first && again.isShowing());
		assertTrue(player(alarm).isPlaying());
		// A second snooze is proven by the count of shown dialogs rising by one after another five
		// minutes.
		int shown = ShadowDialog.getShownDialogs().size();
		again.findViewById(R.id.dialog_negative_btn).performClick();
		idleFor(5 * 60);
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		assertTrue(player(alarm).isPlaying());
	}

	@Test
	public void anUnansweredAlarmWithoutSnoozeIsDoneAfterItsTimeout() throws Exception {
		BluetoothGatt gatt = ready();
		// Sound off and snooze off; after five minutes unanswered, the dialog closes, the vibrator
		// gets the same write as a dismiss, and the repeating alarm returns to state 1.
		LogicCenter.getInstance().getSettings().setSoundEnabled(false);
		AlarmModel alarm = alarm("No snooze", 420, 0x7F);
		alarm.setSnooze(false);
		alarm.setState(2);
		LogicCenter.getInstance().triggerActionAlert(alarm, 0);
		idleFor(5 * 60);
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		assertArrayEquals(new byte[]{(byte) 0xFE, 3, 0, 0, 0}, shadowOf(gatt).getLatestWrittenBytes());
		assertEquals(1, alarm.getState());
	}

	@Test
	public void torchStrobesOnlyWithLedFlashAlertsAndStopsOnDismiss() throws Exception {
		startApp();
		connectSpeaker();
		AlarmModel alarm = alarm("Torch", 420, 0);
		alarm.setState(2);
		LogicCenter.getInstance().triggerActionAlert(alarm, 0);
		// The sos object exists at once, but its camera is only set by later main-looper tasks;
		// the loop runs up to 20 tasks one by one until the field is filled.
		Object sos = ReflectionHelpers.getField(LogicCenter.getInstance(), "sos");
		Camera camera = null;
		for (int i = 0; i < 20 && camera == null; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			camera = ReflectionHelpers.getField(sos, "camera");
		}
		assertTrue(shadowOf(camera).isPreviewing());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
		assertTrue(shadowOf(camera).isReleased());
		assertNull(ReflectionHelpers.getField(LogicCenter.getInstance(), "sos"));
	}

	@Test
	public void withoutADeviceNothingRings() {
		// No speaker or vibrator is connected, so even a due alarm shows no dialog after the tick
		// and 10 seconds of idling.
		startApp();
		setClock(Calendar.WEDNESDAY, 6, 59, 50);
		alarm("Silent", 420, 0);
		tick();
		idleFor(10);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void runnerFiresWithinThirtySecondsAndOnlyOnRepeatDays() throws Exception {
		ready();
		// Both alarms are at 420; the one named Wed has repeat mask 0x08, and 0 makes Once a
		// one-shot.
		AlarmModel once = alarm("Once", 420, 0);
		AlarmModel wednesday = alarm("Wed", 420, 0x08);
		// 6:59:25 is 35 seconds early, outside the 30-second window, so nothing fires.
		setClock(Calendar.WEDNESDAY, 6, 59, 25);
		tick();
		assertEquals(1, once.getState());
		// 7:00:01 is already past 420, so the runner still does not fire.
		setClock(Calendar.WEDNESDAY, 7, 0, 1);
		tick();
		assertEquals(1, once.getState());
		// Tuesday 6:59:45 is 15 seconds early: Once fires (state 2), but 0x08 does not include
		// Tuesday, so Wed stays at 1.
		setClock(Calendar.TUESDAY, 6, 59, 45);
		tick();
		assertEquals(2, once.getState());
		assertEquals(1, wednesday.getState());
		// Once is reset and Wed moved to 421 so that Wednesday 7:00:45, 15 seconds before 7:01, is
		// inside its window and only Wed's firing is checked.
		once.setState(1);
		wednesday.setTriggerTime(421);
		setClock(Calendar.WEDNESDAY, 7, 0, 45);
		tick();
		assertEquals(2, wednesday.getState());
	}

	@Test
	public void snoozeWrapsPastMidnightAndStrengthMapsToNineSteps() throws Exception {
		BluetoothGatt gatt = ready();
		// 1438 is 23:58; snoozing five minutes gives 1443, which wraps past 1440 to 3.
		setClock(Calendar.WEDNESDAY, 23, 58, 0);
		AlarmModel alarm = alarm("Late", 1438, 0);
		LogicCenter.getInstance().handleSnoozeAlarm(alarm);
		assertEquals(3, alarm.getNextTriggerTime());

		// Byte 2 of the vibrator write carries the strength: setting 0 gives 1 and setting 99
		// gives 9.
		LogicCenter.getInstance().getSettings().setVibration(0);
		alarm.setState(2);
		LogicCenter.getInstance().triggerActionAlert(alarm, 0);
		assertEquals(1, shadowOf(gatt).getLatestWrittenBytes()[2]);
		LogicCenter.getInstance().getSettings().setVibration(99);
		alarm.setState(2);
		LogicCenter.getInstance().triggerActionAlert(alarm, 0);
		assertEquals(9, shadowOf(gatt).getLatestWrittenBytes()[2]);
	}

	@Test
	public void alertScreenShowsTheAlarmOrTimerDialog() {
		// AlarmReceiver, given the alarm's unique id under MSG_UNIQUE_ID, starts an activity; that
		// started intent is reopened as AlertsActivity each time below.
		startApp();
		AlarmModel alarm = alarm("Alert", 420, 0);
		new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(),
				new Intent().putExtra("MSG_UNIQUE_ID", alarm.getUniqueId()));
		Intent alert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		AlertsActivity screen = open(alert, AlertsActivity.class);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Alarm", text(dialog, R.id.dialog_title));
		assertEquals("Snooze", text(dialog, R.id.dialog_negative_btn));
		dialog.findViewById(R.id.dialog_positive_btn).performClick();
		assertTrue(screen.isFinishing());

		// With snooze off, the Snooze button is hidden, so text() returns null.
		alarm.setSnooze(false);
		open(alert, AlertsActivity.class);
		assertNull(text(ShadowDialog.getLatestDialog(), R.id.dialog_negative_btn));

		// An alarm at state 0 makes the screen finish without a dialog; ShadowDialog.reset clears
		// the earlier dialogs so the null check sees only this open.
		alarm.setState(0);
		ShadowDialog.reset();
		assertTrue(open(alert, AlertsActivity.class).isFinishing());
		assertNull(ShadowDialog.getLatestDialog());

		// TimerReceiver with an empty intent leads to a Timer dialog with a single OK button.
		new TimerReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
		open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), AlertsActivity.class);
		assertEquals("Timer", text(ShadowDialog.getLatestDialog(), R.id.dialog_title));
		assertEquals("OK", text(ShadowDialog.getLatestDialog(), R.id.dialog_positive_btn));
	}
}
