package com.bravano.vvportal.microlib.model;

import java.io.Serializable;

/** A library's page settings: one page only, and whether its search has category tabs. */
public class PageConfig implements Serializable {

	public boolean singlePage;
	public boolean enabled;

	public boolean isSinglePage() {
		return singlePage;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
