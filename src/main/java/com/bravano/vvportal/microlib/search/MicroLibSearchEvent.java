package com.bravano.vvportal.microlib.search;

import com.bravano.vvportal.microlib.model.MicroLibComponent;

/** Asks the result list of one search tab (category) of one search page (tag) to search. */
public class MicroLibSearchEvent {

	public String category;
	public String keyword;
	public MicroLibComponent component;
	public boolean loadMore;
	public String tag;

	public MicroLibSearchEvent(String category, String keyword, MicroLibComponent component, boolean loadMore, String tag) {
		this.category = category;
		this.keyword = keyword;
		this.component = component;
		this.loadMore = loadMore;
		this.tag = tag;
	}
}
