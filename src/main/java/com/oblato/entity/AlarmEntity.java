/*
 * Display state for one alarm row, kept in a list that runs parallel to the alarm list by index.
 */
package com.oblato.entity;

import com.oblato.utils.Constant;

public class AlarmEntity {
	public int state = Constant.ALARM_LIST_STATE_NORMAL; // 0:正常， 1:编辑， 2:删除

	public AlarmEntity() {
	}

	public AlarmEntity(int state) {
		this.state = state;
	}
}
