package com.bravano.vvportal.microlib.event;

import com.bravano.vvportal.microlib.model.MicroLibItem;

/** The detail of an item arrived (or failed). */
public class ItemDetailEvent {

	public boolean success;
	public MicroLibItem item;

	public ItemDetailEvent(boolean success, MicroLibItem item) {
		this.success = success;
		this.item = item;
	}
}
