/*
 * Carries a single hide flag, set when posted and read with isHide.
 */
package com.bravano.vvportal.epubx.event;

/** Hide the toolbar. */
public class HideToolBarEvent {
	private boolean hide;

	public HideToolBarEvent(boolean hide) {
		this.hide = hide;
	}

	public boolean isHide() {
		return hide;
	}
}
