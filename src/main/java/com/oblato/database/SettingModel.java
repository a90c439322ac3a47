/*
 * Persisted app-wide settings row managed by LitePal; each private field becomes a column, and the
 * initializers are the values a new object carries before anything is loaded. Unlike AlarmModel it
 * is not Serializable.
 */
package com.oblato.database;

import org.litepal.crud.DataSupport;

public class SettingModel extends DataSupport {
	/**
	 * Defaults for a fresh object: volume 10, vibration 50, snooze 0, and every boolean flag below
	 * true.
	 */
	private int volume = 10;
	private int vibration = 50;
	/**
	 * An int here, unlike the boolean snooze flag on AlarmModel, so the two cannot be copied
	 * across directly.
	 */
	private int snooze = 0;
	private boolean soundEnabled = true;
	private boolean vibratorEnabled = true;
	private boolean ledFlashAlerts = true;
	private boolean timeFormat12 = true;

	public SettingModel() {
		// litepal要求数据库保存的对象具有默认的构造函数
	}

	public void setVolume(int value) {
		volume = value;
	}

	public int getVolume() {
		return volume;
	}
	
	public void setVibration(int value) {
		vibration = value;
	}

	public int getVibration() {
		return vibration;
	}

	public void setSnooze(int value) {
		snooze = value;
	}

	public int getSnooze() {
		return snooze;
	}

	public void setSoundEnabled(boolean value) {
		soundEnabled = value;
	}

	public boolean isSoundEnabled() {
		return soundEnabled;
	}
	
	public void setVibratorEnabled(boolean value) {
		vibratorEnabled = value;
	}

	public boolean isVibratorEnabled() {
		return vibratorEnabled;
	}

	public void setLedFlashAlerts(boolean value) {
		ledFlashAlerts = value;
	}

	public boolean isLedFlashAlerts() {
		return ledFlashAlerts;
	}
	
	public void setTimeFormat12(boolean value) {
		timeFormat12 = value;
	}

	public boolean isTimeFormat12() {
		return timeFormat12;
	}

}
