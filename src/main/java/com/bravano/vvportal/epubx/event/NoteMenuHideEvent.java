package com.bravano.vvportal.epubx.event;

/** Close the note popup menu. */
public class NoteMenuHideEvent {
	private boolean hide;

	public NoteMenuHideEvent(boolean hide) {
		this.hide = hide;
	}

	public boolean isHide() {
		return hide;
	}
}
