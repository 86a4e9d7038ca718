package com.bravano.vvportal.microlib.search;

/** A search tab was selected. */
public class SearchPageSelectedEvent {

	public SearchItem item;

	public SearchPageSelectedEvent(SearchItem item) {
		this.item = item;
	}
}
