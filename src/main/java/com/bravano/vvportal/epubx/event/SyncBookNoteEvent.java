/*
 * Carries a list of NoteChapter objects; the event keeps the list it was given, so later changes
 * to that list show through getNoteChapters.
 */
package com.bravano.vvportal.epubx.event;

/** Show these notes. */
public class SyncBookNoteEvent {
	private java.util.List<com.bravano.vvportal.epubx.activity.model.NoteChapter> noteChapters;

	public SyncBookNoteEvent(java.util.List<com.bravano.vvportal.epubx.activity.model.NoteChapter> noteChapters) {
		this.noteChapters = noteChapters;
	}

	public java.util.List<com.bravano.vvportal.epubx.activity.model.NoteChapter> getNoteChapters() {
		return noteChapters;
	}
}
