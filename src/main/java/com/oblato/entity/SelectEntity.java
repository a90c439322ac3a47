package com.oblato.entity;

/**
 * One row of the options list: its label and whether it is chosen.
 */
public class SelectEntity {
	private String entity;
	private boolean selected;

	public SelectEntity(String entity, boolean selected) {
		this.entity = entity;
		this.selected = selected;
	}

	public String getEntity() {
		return entity;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
