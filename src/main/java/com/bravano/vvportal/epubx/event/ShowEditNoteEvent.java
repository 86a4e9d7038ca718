/*
 * Carries what the note editor needs in one object: whether to show it, the chapter, seq, the
 * note's id, the selected text, its style and its start..end range.
 */
package com.bravano.vvportal.epubx.event;

/** Open (or close) the note editor. */
public class ShowEditNoteEvent {
	private boolean show;
	private int chapter;
	private int seq;
	private String noteId;
	private String selectedText;
	private String style;
	/**
	 * start and end bound the selection; the constructor stores them as given and does not check
	 * their order.
	 */
	private int start;
	private int end;

	public ShowEditNoteEvent(boolean show,int chapter,int seq,String noteId,String selectedText,String style,int start,int end) {
		this.show = show;
		this.chapter = chapter;
		this.seq = seq;
		this.noteId = noteId;
		this.selectedText = selectedText;
		this.style = style;
		this.start = start;
		this.end = end;
	}

	public boolean isShow() {
		return show;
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

	public String getSelectedText() {
		return selectedText;
	}

	public String getStyle() {
		return style;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}
}
