/*
 * Holds one flag, close, set at construction and read with isClose.
 */
package com.bravano.vvportal.epubx.event;

/** The share panel closed. */
public class CancelShareNoteEvent {
	private boolean close;

	public CancelShareNoteEvent(boolean close) {
		this.close = close;
	}

	public boolean isClose() {
		return close;
	}
}
