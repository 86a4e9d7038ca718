/*
 * Carries one flag, clear, for the search highlight, read with isClear.
 */
package com.bravano.vvportal.epubx.event;

/** Clear the search highlight. */
public class SearchHighLightEvent {
	private boolean clear;

	public SearchHighLightEvent(boolean clear) {
		this.clear = clear;
	}

	public boolean isClear() {
		return clear;
	}
}
