/*
 * Robolectric tests that drive TimerActivity through its views and its Handler: pickers are
 * dragged, buttons clicked, and seconds simulated by calling handler.handleMessage with what 1
 * instead of waiting. The first test follows a three-minute countdown through pause, resume,
 * cancel and restart to zero, then checks the alarm dialog, its sound and the stored TimerModel.
 * The second checks what a zero pick and an hour boundary show, and that closing LogicCenter's
 * timer model stops the activity on resume.
 */
package com.oblato.silentcallclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.oblato.database.TimerModel;

import org.junit.After;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The timer, with its countdown borrow and its 0:00 rule. */
public class TimerTest extends AppTestBase {
	private TimerActivity timer;

	/**
	 * Runs even when an assertion fails, so a countdown left running in the activity is cancelled
	 * and does not outlive the test.
	 */
	@After
	public void stopCountdown() {
		if (timer.timer != null)
			timer.timer.cancel();
	}

	/**
	 * Seconds pass synchronously: each handleMessage call counts the display down by one second
	 * (03:00 becomes 02:58 after two calls), and 0 only reads the shown time.
	 */
	private String countdown(int seconds) {
		Message tick = Message.obtain();
		tick.what = 1;
		for (int i = 0; i < seconds; i++)
			timer.handler.handleMessage(tick);
		return ((TextView) timer.findViewById(R.id.timer_count_down_text)).getText().toString();
	}

	private String button(int id) {
		return ((TextView) timer.findViewById(id)).getText().toString();
	}

	@Test
	public void timerCountsDownPausesCancelsAndRingsAtZero() {
		startApp();
		// Without a connected speaker the timer view is hidden behind the warning, so the activity
		// is opened again after connectSpeaker to get an instance that shows it.
		timer = open(TimerActivity.class);
		assertEquals(View.INVISIBLE, timer.findViewById(R.id.timer_view).getVisibility());
		assertEquals(View.VISIBLE, timer.findViewById(R.id.text_warning).getVisibility());
		connectSpeaker();
		LogicCenter.getInstance().getSettings().setLedFlashAlerts(false);
		timer = open(TimerActivity.class);
		assertEquals(View.VISIBLE, timer.findViewById(R.id.timer_view).getVisibility());

		drag(timer, R.id.timer_minute_pv, -2);
		timer.findViewById(R.id.timer_start_btn).performClick();
		assertEquals("03:00", countdown(0));
		assertEquals("Cancel", button(R.id.timer_start_btn));
		assertEquals("02:58", countdown(2));
		timer.findViewById(R.id.timer_pause_btn).performClick();
		assertEquals("Resume", button(R.id.timer_pause_btn));
		timer.findViewById(R.id.timer_pause_btn).performClick();
		assertEquals("Pause", button(R.id.timer_pause_btn));
		// While running, the start button reads Cancel: this click cancels and brings back the
		// pickers, and the next click starts again from the same 03:00 pick.
		timer.findViewById(R.id.timer_start_btn).performClick();
		assertEquals(View.VISIBLE, timer.findViewById(R.id.timer_pickers).getVisibility());
		timer.findViewById(R.id.timer_start_btn).performClick();
		assertEquals("03:00", countdown(0));
		assertTrue(!LogicCenter.getInstance().getTimer().isClosed());

		// 180 ticks take 03:00 to zero, which must open the Timer dialog and play the sound kept
		// under key 0 in LogicCenter's private soundPoolMap, read by reflection.
		countdown(180);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Timer", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
		Map<Long, MediaPlayer> players = ReflectionHelpers.getField(LogicCenter.getInstance(), "soundPoolMap");
		MediaPlayer sound = players.get(0L);
		assertEquals(R.raw.sound0, shadowOf(sound).getSourceResId());
		assertTrue(sound.isPlaying());
		// The positive button must both silence the sound and mark the first stored TimerModel
		// closed.
		dialog.findViewById(R.id.dialog_positive_btn).performClick();
		assertTrue(!sound.isPlaying());
		assertTrue(DataSupport.findFirst(TimerModel.class, true).isClosed());
		assertEquals("Start", button(R.id.timer_start_btn));
	}

	@Test
	public void countdownBorrowsFromHoursZeroTimeBecomesOneMinuteAndAClosedModelStopsIt() throws Exception {
		startApp();
		connectSpeaker();
		timer = open(TimerActivity.class);
		drag(timer, R.id.timer_hour_pv, 30);
		drag(timer, R.id.timer_minute_pv, 100);
		timer.findViewById(R.id.timer_start_btn).performClick();
		// The countdown starts at 01:00, the one-minute floor the test name gives a zero pick; the
		// next click cancels it.
		assertEquals("01:00", countdown(0));
		timer.findViewById(R.id.timer_start_btn).performClick();

		drag(timer, R.id.timer_hour_pv, -1);
		drag(timer, R.id.timer_minute_pv, 100);
		timer.findViewById(R.id.timer_start_btn).performClick();
		// Borrow: one tick takes 01:00:00 to 59:59, dropping the hours field, and 60 more take it
		// to 58:59.
		assertEquals("01:00:00", countdown(0));
		assertEquals("59:59", countdown(1));
		assertEquals("58:59", countdown(60));

		// Closing the model outside the activity and then resuming it must reset the buttons and
		// pickers and stop the ticks.
		LogicCenter.getInstance().getTimer().setClosed(true);
		ReflectionHelpers.callInstanceMethod(timer, "onResume");
		assertEquals("Start", button(R.id.timer_start_btn));
		assertEquals(View.VISIBLE, timer.findViewById(R.id.timer_pickers).getVisibility());
		assertTicksStopped(timer.handler);
	}
}
