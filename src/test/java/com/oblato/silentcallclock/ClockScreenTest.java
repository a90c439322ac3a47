/*
 * Opens the full-screen clock on a fixed Wednesday clock and checks its pager pages, the
 * next-alarm line, the colon blink, dimming by swipe and closing by tap. Each test sets up the
 * clock, the app, the speaker link and the alarms through the AppTestBase helpers before the
 * activity opens. The second test reopens the screen after every change to the alarm list, so each
 * check sees the list as it stands when the screen is created.
 */
package com.oblato.silentcallclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblato.utils.Constant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.Calendar;

/** The full-screen clock, with its walk to the next alarm. */
public class ClockScreenTest extends AppTestBase {
	/**
	 * The activity under test; page, text, swipe, alpha and colon all read from it, so it must be
	 * set before any of them is called.
	 */
	private ClockScreenActivity clock;

	/**
	 * Pages are found by tag, which is the colour index plus 10, so page(0) is the view tagged 10
	 * and page(1) the one tagged 11.
	 */
	private View page(int color) {
		return ((ViewPager) clock.findViewById(R.id.viewPager)).findViewWithTag(color + 10);
	}

	private String text(int color, int id) {
		return ((TextView) page(color).findViewById(id)).getText().toString();
	}

	/**
	 * Sends down, move and up at x = 100 with one timestamp; equal fromY and toY make a tap, which
	 * the first test uses to close the screen.
	 */
	private void swipe(float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		page(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		page(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, toY, 0));
		page(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	/**
	 * The top byte of an ARGB text colour is its alpha: 255 is fully opaque, and 178 is what the
	 * dimmed clock shows.
	 */
	private int alpha() {
		return ((TextView) page(0).findViewById(R.id.clock_screen_time)).getCurrentTextColor() >>> 24;
	}

	@Test
	public void pagesShowTimeDateAndNextAlarmInTheirColoursDimAndCloseOnTap() throws Exception {
		// Wednesday 8:00:00 with A at 420 (7:00) on Wednesday and B at 540 (9:00) on Thursday: A
		// has passed today, so B is next and the line reads "Sound Alarm At 9:00 AM".
		setClock(Calendar.WEDNESDAY, 8, 0, 0);
		startApp();
		connectSpeaker();
		alarm("A", 420, Constant.WED);
		alarm("B", 540, Constant.THU);
		ActivityController<ClockScreenActivity> screen = Robolectric.buildActivity(ClockScreenActivity.class).setup();
		clock = screen.get();
		assertEquals("8:00", text(0, R.id.clock_screen_time));
		assertTrue(text(0, R.id.clock_screen_info).startsWith("Wednesday, "));
		assertEquals("Sound Alarm At 9:00 AM", text(0, R.id.clock_screen_next_alarm));
		// For both pages, the icon is the base sound drawable plus the colour index and the
		// next-alarm text uses Constant.colors at that index.
		for (int color = 0; color < 2; color++) {
			ImageView icon = (ImageView) page(color).findViewById(R.id.clock_screen_icon);
			assertEquals(R.drawable.ic_alarmlist_sound_normal + color, shadowOf(icon.getDrawable()).getCreatedFromResId());
			assertEquals(Constant.colors[color], ((TextView) page(color).findViewById(R.id.clock_screen_next_alarm)).getCurrentTextColor());
		}
		assertEquals(Integer.MAX_VALUE, ((ViewPager) clock.findViewById(R.id.viewPager)).getAdapter().getCount());

		// A message with what = 1 is the tick; passing it straight to handleMessage runs one tick
		// without waiting on the looper.
		Message tick = Message.obtain();
		tick.what = 1;
		// The colon's colour is read before and after one tick; a different value shows that the
		// colon blinks.
		int colon = colon();
		clock.handler.handleMessage(tick);
		assertTrue(colon != colon());

		// A downward swipe only takes effect on the next tick, which sets alpha to 178; the upward
		// swipe and its tick bring it back to 255.
		swipe(100, 200);
		clock.handler.handleMessage(tick);
		assertEquals(178, alpha());
		swipe(200, 100);
		clock.handler.handleMessage(tick);
		assertEquals(255, alpha());
		// After the switch to 24-hour format, one tick redraws both lines, so the hour is
		// zero-padded ("08:00") and the alarm reads "09:00".
		LogicCenter.getInstance().getSettings().setTimeFormat12(false);
		clock.handler.handleMessage(tick);
		assertEquals("08:00", text(0, R.id.clock_screen_time));
		assertEquals("Sound Alarm At 09:00", text(0, R.id.clock_screen_next_alarm));
		swipe(100, 100);
		assertTrue(clock.isFinishing());
		// After destroy, no registered receiver may still be the activity's MyBroadcastReceiver,
		// and the tick handler must have stopped.
		screen.destroy();
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			assertFalse(wrapper.getBroadcastReceiver() instanceof ClockScreenActivity.MyBroadcastReceiver);
		assertTicksStopped(clock.handler);
	}

	/**
	 * Copies the time text into a SpannableStringBuilder and takes the first ForegroundColorSpan
	 * over index 1 to 2, which in "8:00" is the colon.
	 */
	private int colon() {
		SpannableStringBuilder text = new SpannableStringBuilder(
				((TextView) page(0).findViewById(R.id.clock_screen_time)).getText());
		return text.getSpans(1, 2, ForegroundColorSpan.class)[0].getForegroundColor();
	}

	@Test
	public void nextAlarmWalksTheRepeatDaysFromToday() {
		// Wednesday 8:00 with a Monday alarm at 360 (6:00): without a speaker the next-alarm line
		// is invisible, and once the speaker is connected it shows 6:00 AM.
		setClock(Calendar.WEDNESDAY, 8, 0, 0);
		startApp();
		alarm("Mon", 360, Constant.MON);
		clock = open(ClockScreenActivity.class);
		assertEquals(View.INVISIBLE, page(0).findViewById(R.id.clock_screen_next_alarm).getVisibility());
		connectSpeaker();
		clock = open(ClockScreenActivity.class);
		assertEquals("Sound Alarm At 6:00 AM", text(0, R.id.clock_screen_next_alarm));
		// Saturday comes before Monday when walking from Wednesday, so the Saturday 7:00 alarm
		// becomes the next.
		alarm("Sat", 420, Constant.SAT);
		clock = open(ClockScreenActivity.class);
		assertEquals("Sound Alarm At 7:00 AM", text(0, R.id.clock_screen_next_alarm));
		// Sunday 5:00 (300) falls after Saturday in the walk, so the line stays at Saturday's 7:00
		// AM.
		alarm("Sun", 300, Constant.SUN);
		clock = open(ClockScreenActivity.class);
		assertEquals("Sound Alarm At 7:00 AM", text(0, R.id.clock_screen_next_alarm));
		// With the list cleared, a Wednesday alarm at 7:00 has already passed at 8:00, so the walk
		// moves on to next Wednesday and still shows 7:00 AM.
		LogicCenter.getInstance().getAlarms().clear();
		alarm("Passed today", 420, Constant.WED);
		clock = open(ClockScreenActivity.class);
		assertEquals("Sound Alarm At 7:00 AM", text(0, R.id.clock_screen_next_alarm));
		// 1320 is 22:00, later today, so this alarm beats next week's 7:00 and the line shows
		// 10:00 PM.
		alarm("Tonight", 1320, Constant.WED | Constant.MON);
		clock = open(ClockScreenActivity.class);
		assertEquals("Sound Alarm At 10:00 PM", text(0, R.id.clock_screen_next_alarm));
	}
}
