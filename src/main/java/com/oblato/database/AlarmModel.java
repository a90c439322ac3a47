/*
 * Persistent alarm record stored through LitePal's DataSupport base, so callers write it by
 * calling save() on an instance, as AlarmActivity does after toggling the state. Every field
 * except nextTriggerTime becomes a column; nextTriggerTime is marked ignored and lives only in
 * memory. Serializable lets an instance be put into intents or bundles.
 */
package com.oblato.database;

import java.io.Serializable;

import com.oblato.utils.Constant;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

public class AlarmModel extends DataSupport implements Serializable {
	/**
	 * Key that AlertsActivity hands to LogicCenter.findAlarm to look the alarm up when it fires; 0
	 * until set.
	 */
	private long uniqueId = 0;
	private String name = "Alarm";
	private int sound = 0;
	private int vibrator = 0;
	private int repeat = 0;
	private int fade = 0;
	private int triggerTime = 0;
	private boolean snooze = true;
	/**
	 * A new alarm starts switched on; AlarmActivity flips it between Constant.AlarmStateOpen and
	 * Constant.AlarmStateClose.
	 */
	private int state = Constant.AlarmStateOpen;
	/**
	 * Excluded from the table, so after a load it holds the in-memory default of -1 until set
	 * again.
	 */
	@Column(ignore = true)
	private int nextTriggerTime = -1;

	public AlarmModel() {
		// litepal要求数据库保存的对象具有默认的构造函数
	}

	public void setUniqueId(long value) {
		uniqueId = value;
	}

	public long getUniqueId() {
		return uniqueId;
	}

	public void setName(String value) {
		name = value;
	}

	public String getName() {
		return name;
	}

	public void setSound(int value) {
		sound = value;
	}

	public int getSound() {
		return sound;
	}

	public void setVibrator(int value) {
		vibrator = value;
	}

	public int getVibrator() {
		return vibrator;
	}
	
	public void setRepeat(int value) {
		repeat = value;
	}

	public int getRepeat() {
		return repeat;
	}

	public void setFade(int value) {
		fade = value;
	}

	public int getFade() {
		return fade;
	}

	public void setTriggerTime(int value) {
		triggerTime = value;
	}

	public int getTriggerTime() {
		return triggerTime;
	}

	public void setSnooze(boolean value) {
		snooze = value;
	}

	public boolean isSnooze() {
		return snooze;
	}

	public void setState(int value) {
		state = value;
	}

	public int getState() {
		return state;
	}

	public void setNextTriggerTime(int value) {
		nextTriggerTime = value;
	}

	public int getNextTriggerTime() {
		return nextTriggerTime;
	}

}
