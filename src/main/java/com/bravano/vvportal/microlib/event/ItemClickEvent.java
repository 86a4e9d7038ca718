package com.bravano.vvportal.microlib.event;

import com.bravano.vvportal.microlib.model.BookItem;

/** A favourite row was tapped. */
public class ItemClickEvent {

	public BookItem item;

	public ItemClickEvent(BookItem item) {
		this.item = item;
	}
}
