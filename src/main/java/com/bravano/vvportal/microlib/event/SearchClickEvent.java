package com.bravano.vvportal.microlib.event;

import com.bravano.vvportal.microlib.model.MicroLibComponent;

/** Opens the search; without a component the library's current one is searched. */
public class SearchClickEvent {

	public MicroLibComponent component;

	public SearchClickEvent() {
	}

	public SearchClickEvent(MicroLibComponent component) {
		this.component = component;
	}
}
