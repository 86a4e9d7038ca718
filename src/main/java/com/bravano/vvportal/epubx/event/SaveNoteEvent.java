/*
 * Carries a note saved straight from the selection menu. For the line item, PageController sets
 * both seq and start to the selection's start offset. It uses style "line" and an empty note text.
 * The id is the current time joined to that start offset by an underscore.
 */
package com.bravano.vvportal.epubx.event;

/** A highlight made without the editor. */
public class SaveNoteEvent {
	private int seq;
	private String noteId;
	private int start;
	private int end;
	private String style;
	private String selectedText;
	private String noteText;

	public SaveNoteEvent(int seq,String noteId,int start,int end,String style,String selectedText,String noteText) {
		this.seq = seq;
		this.noteId = noteId;
		this.start = start;
		this.end = end;
		this.style = style;
		this.selectedText = selectedText;
		this.noteText = noteText;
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
}
