/*
 * Holds the selected text to copy; PageController posts it from its selection.
 */
package com.bravano.vvportal.epubx.event;

/** Copy the selected text. */
public class CopyNoteEvent {
	private String text;

	public CopyNoteEvent(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
