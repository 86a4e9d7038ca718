package com.bravano.vvportal.microlib.event;

import com.bravano.vvportal.microlib.model.MicroLibGroup;

/** Opens the detail of a group of items. */
public class GroupDetailEvent {

	public MicroLibGroup group;

	public GroupDetailEvent(MicroLibGroup group) {
		this.group = group;
	}
}
