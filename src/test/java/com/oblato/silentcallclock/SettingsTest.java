/*
 * Opens SettingsActivity, clicks its toggles and drives its seek bars, then reads the first
 * SettingModel row through LitePal to check that each change was saved. The second test saves
 * alarms, settings and the timer sound, ends LogicCenter, closes the database, runs init again and
 * checks that everything is reloaded.
 */
package com.oblato.silentcallclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oblato.database.AlarmModel;
import com.oblato.database.SettingModel;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;


/** The settings, and what survives a restart. */
public class SettingsTest extends AppTestBase {

	/**
	 * Calls SeekBar's private setProgressInternal with fromUser true, so the change listener sees
	 * it as a user drag.
	 */
	private static void drag(SeekBar bar, int progress) {
		ReflectionHelpers.callInstanceMethod(bar, "setProgressInternal", ClassParameter.from(int.class, progress),
				ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
	}

	/**
	 * Loads the first SettingModel row eagerly, with its associations.
	 */
	private static SettingModel stored() {
		return DataSupport.findFirst(SettingModel.class, true);
	}

	@Test
	public void settingsAreSavedAndHiddenWithoutADevice() {
		// Without a device, the settings view is invisible and a warning shows; reopening after
		// the speaker is connected shows the settings view.
		startApp();
		SettingsActivity settings = open(SettingsActivity.class);
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.settings_view).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.text_settings_warning).getVisibility());
		connectSpeaker();
		settings = open(SettingsActivity.class);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_view).getVisibility());

		// Each click flips one stored flag: sound starts on and goes off, vibrator starts off and
		// goes on, and LED flash goes off; the second clicks flip sound and vibrator back.
		settings.findViewById(R.id.setting_sound_enabled_btn).performClick();
		settings.findViewById(R.id.setting_vibrator_enabled_btn).performClick();
		settings.findViewById(R.id.setting_led_flash_btn).performClick();
		assertFalse(stored().isSoundEnabled());
		assertTrue(stored().isVibratorEnabled());
		assertFalse(stored().isLedFlashAlerts());
		settings.findViewById(R.id.setting_sound_enabled_btn).performClick();
		settings.findViewById(R.id.setting_vibrator_enabled_btn).performClick();
		assertTrue(stored().isSoundEnabled());
		assertFalse(stored().isVibratorEnabled());

		// Volume 7 is applied to STREAM_MUSIC and stored, and vibration 80 is stored as given.
		drag((SeekBar) settings.findViewById(R.id.setting_volume_seeker), 7);
		AudioManager audio = (AudioManager) settings.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(7, stored().getVolume());
		drag((SeekBar) settings.findViewById(R.id.setting_vibration_seeker), 80);
		assertEquals(80, stored().getVibration());

		// The right tab selects 24-hour format and takes the selection from the left tab; the left
		// tab restores 12-hour format.
		settings.findViewById(R.id.time_tab_btn_right).performClick();
		assertFalse(stored().isTimeFormat12());
		assertTrue(settings.findViewById(R.id.time_tab_btn_right).isSelected());
		assertFalse(settings.findViewById(R.id.time_tab_btn_left).isSelected());
		settings.findViewById(R.id.time_tab_btn_left).performClick();
		assertTrue(stored().isTimeFormat12());

		// Snooze index 2 is shown as "15 mins" when the screen is opened again.
		LogicCenter.getInstance().getSettings().setSnooze(2);
		settings = open(SettingsActivity.class);
		assertEquals("15 mins", ((TextView) settings.findViewById(R.id.setting_snooze_duration_text)).getText().toString());
	}

	@Test
	public void alarmsSettingsAndTimerSoundSurviveARestart() throws Exception {
		startApp();
		// Kept (450, repeat 0x22, sound 4) is created before Earlier (300); after the restart Kept
		// comes back second, at index 1.
		AlarmModel alarm = alarm("Kept", 450, 0x22);
		alarm.setSound(4);
		alarm.save();
		alarm("Earlier", 300, 0);
		LogicCenter.getInstance().getSettings().setTimeFormat12(false);
		LogicCenter.getInstance().getSettings().save();
		LogicCenter.getInstance().getTimer().setSound(3);
		LogicCenter.getInstance().getTimer().save();

		// Ending LogicCenter and closing the LitePal connection make init read everything back
		// through a newly opened database.
		endLogicCenter();
		Connector.getDatabase().close();
		LogicCenter.getInstance().init(RuntimeEnvironment.getApplication(), null);

		assertEquals(2, LogicCenter.getInstance().getAlarms().size());
		AlarmModel kept = LogicCenter.getInstance().getAlarms().get(1);
		assertEquals("Kept", kept.getName());
		assertEquals(450, kept.getTriggerTime());
		assertEquals(0x22, kept.getRepeat());
		assertEquals(4, kept.getSound());
		// A single SettingModel row after init shows the restart reuses the stored row instead of
		// adding another.
		assertEquals(1, DataSupport.order("id").find(SettingModel.class).size());
		assertFalse(LogicCenter.getInstance().getSettings().isTimeFormat12());
		assertEquals(3, LogicCenter.getInstance().getTimer().getSound());
	}
}
