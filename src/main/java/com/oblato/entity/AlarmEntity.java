package com.oblato.entity;

/**
 * UI state of one alarm list row. It is not persisted.
 */
public class AlarmEntity {
	public int state = 0; // 0:正常， 1:编辑， 2:删除

	public AlarmEntity() {
	}

	public AlarmEntity(int state) {
		this.state = state;
	}
}
