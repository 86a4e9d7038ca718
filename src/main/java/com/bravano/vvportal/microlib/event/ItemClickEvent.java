package com.bravano.vvportal.microlib.event;

import com.bravano.vvportal.microlib.model.BookItem;

/** A favourite row (favourites, a group's items, search results) was tapped: like any chosen item, it opens its detail. */
public class ItemClickEvent extends CateBookSelectEvent {

	public ItemClickEvent(BookItem item) {
		super(item);
	}
}
