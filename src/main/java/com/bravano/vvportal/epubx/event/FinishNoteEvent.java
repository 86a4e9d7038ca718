/*
 * Holds a saved note, with every field set once at construction. It records the chapter, sequence,
 * id, start and end offsets, style, the selected text and the note text, and whether an existing
 * note was edited.
 */
package com.bravano.vvportal.epubx.event;

/** The note editor saved a note. */
public class FinishNoteEvent {
	private int chapter;
	private int seq;
	private String noteId;
	private int start;
	private int end;
	private String style;
	private String selectedText;
	private String noteText;
	private boolean edit;

	public FinishNoteEvent(int chapter,int seq,String noteId,int start,int end,String style,String selectedText,String noteText,boolean edit) {
		this.chapter = chapter;
		this.seq = seq;
		this.noteId = noteId;
		this.start = start;
		this.end = end;
		this.style = style;
		this.selectedText = selectedText;
		this.noteText = noteText;
		this.edit = edit;
	}

	public int getChapter() {
		return chapter;
	}

	public int getSeq() {
		return seq;
	}

	public String getNoteId() {
		return noteId;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public String getStyle() {
		return style;
	}

	public String getSelectedText() {
		return selectedText;
	}

	public String getNoteText() {
		return noteText;
	}

	public boolean isEdit() {
		return edit;
	}

	/**
	 * Returns the same value as getChapter, so code reading events through a getChapterNum getter
	 * can read this one too.
	 */
	public int getChapterNum() {
		return chapter;
	}

	/** The note's tag in its chapter: its id. */
	public String getAltTag() {
		return noteId;
	}
}
