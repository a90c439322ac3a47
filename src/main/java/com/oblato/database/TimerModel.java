/*
 * Persisted countdown-timer record managed by LitePal, holding a uniqueId key, an optional name, a
 * sound index, a trigger time and a closed flag.
 */
package com.oblato.database;

import org.litepal.crud.DataSupport;

public class TimerModel extends DataSupport{
	private long uniqueId = 0;
	private String name = null;
	private int sound = 0;
	/**
	 * A long here, while AlarmModel stores its trigger time as an int.
	 */
	private long triggerTime = 0;
	/**
	 * A new timer starts closed.
	 */
	private boolean closed = true;

	public TimerModel() {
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

	public void setTriggerTime(long value) {
		triggerTime = value;
	}

	public long getTriggerTime() {
		return triggerTime;
	}

	public void setClosed(boolean value) {
		closed = value;
	}
	
	public boolean isClosed() {
		return closed;
	}

}
