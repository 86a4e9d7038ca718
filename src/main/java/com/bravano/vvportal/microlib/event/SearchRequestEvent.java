package com.bravano.vvportal.microlib.event;

import com.bravano.vvportal.microlib.model.MicroLibComponent;

/** Opens the search of a component with a keyword. */
public class SearchRequestEvent {

	public MicroLibComponent component;
	public String keyword;

	public SearchRequestEvent(MicroLibComponent component, String keyword) {
		this.component = component;
		this.keyword = keyword;
	}
}
