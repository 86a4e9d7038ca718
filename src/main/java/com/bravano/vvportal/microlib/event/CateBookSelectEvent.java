package com.bravano.vvportal.microlib.event;

import com.bravano.vvportal.microlib.model.BookItem;

/** Posted when an item of the library is chosen; opens its detail. */
public class CateBookSelectEvent {

	public BookItem item;

	public CateBookSelectEvent(BookItem item) {
		this.item = item;
	}
}
