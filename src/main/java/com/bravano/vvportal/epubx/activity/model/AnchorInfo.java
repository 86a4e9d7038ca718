package com.bravano.vvportal.epubx.activity.model;

/** A note in the notes list: its chapter page and the note. */
public class AnchorInfo {
	public int page;
	public NoteItem note;

	public AnchorInfo(int page, NoteItem note) {
		this.page = page;
		this.note = note;
	}
}
