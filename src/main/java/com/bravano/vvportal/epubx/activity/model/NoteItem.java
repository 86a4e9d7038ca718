package com.bravano.vvportal.epubx.activity.model;

import java.io.Serializable;

/** A note or highlight: text offsets in the chapter, the selected and the written text, style 1 highlight 2 note. */
public class NoteItem implements Serializable {
	public int seq;
	public String noteId;
	public int startOffset, endOffset;
	public String selectedText, noteText;
	public int type;
	public String style, updateTime;

	public NoteItem(int seq, String noteId, int startOffset, int endOffset, String selectedText, String noteText, int type, String style, String updateTime) {
		this.seq = seq;
		this.noteId = noteId;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.selectedText = selectedText;
		this.noteText = noteText;
		this.type = type;
		this.style = style;
		this.updateTime = updateTime;
	}
}
