package com.bravano.vvportal.microlib.event;

/** Opens the search with a keyword. */
public class SearchKeywordEvent {

	public String keyword;

	public SearchKeywordEvent(String keyword) {
		this.keyword = keyword;
	}
}
