package com.bravano.vvportal.network;

import com.bravano.vvportal.microlib.model.BookItem;

import java.util.List;

/** A page of a category's items arrived (or failed); loadMore: it follows the pages shown. */
public class CateLoadEvent {

	public boolean success;
	public List<BookItem> list;
	public boolean loadMore;

	public CateLoadEvent(boolean success, List<BookItem> list) {
		this.success = success;
		this.list = list;
	}
}
