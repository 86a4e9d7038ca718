package com.bravano.vvportal.microlib.search;

/** A search tab without results asks for a search of its category. */
public class PageSwitchEvent {

	public String key;
	public String tag;

	public PageSwitchEvent(String key, String tag) {
		this.key = key;
		this.tag = tag;
	}
}
