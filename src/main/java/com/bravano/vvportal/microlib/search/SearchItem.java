package com.bravano.vvportal.microlib.search;

import java.io.Serializable;

/** A search tab: its shown name and the category key searched. */
public class SearchItem implements Serializable {

	public String name;
	public String key;

	public SearchItem(String name, String key) {
		this.name = name;
		this.key = key;
	}
}
