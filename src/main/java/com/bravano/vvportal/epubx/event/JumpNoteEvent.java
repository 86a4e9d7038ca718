/*
 * Asks the reader to open a page and go to the note with id noteId there.
 */
package com.bravano.vvportal.epubx.event;

/** Open the page of a note. */
public class JumpNoteEvent {
	private int page;
	private String noteId;

	public JumpNoteEvent(int page,String noteId) {
		this.page = page;
		this.noteId = noteId;
	}

	public int getPage() {
		return page;
	}

	public String getNoteId() {
		return noteId;
	}
}
