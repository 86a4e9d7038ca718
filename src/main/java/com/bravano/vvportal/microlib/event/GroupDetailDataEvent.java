package com.bravano.vvportal.microlib.event;

import com.bravano.vvportal.microlib.model.MicroLibGroup;

/** A page of a group detail was stored (or failed). */
public class GroupDetailDataEvent {

	public boolean success;
	public MicroLibGroup group;
	public int page;

	public GroupDetailDataEvent(boolean success, MicroLibGroup group, int page) {
		this.success = success;
		this.group = group;
		this.page = page;
	}
}
