package com.bravano.vvportal.epubx.event;

/** The note editor closed without saving; trueDel removes the new note mark. */
public class CancelEditNoteEvent {
	private int chapterNum;
	private String altTag;
	private boolean trueDel;

	public CancelEditNoteEvent(int chapterNum,String altTag,boolean trueDel) {
		this.chapterNum = chapterNum;
		this.altTag = altTag;
		this.trueDel = trueDel;
	}

	public int getChapterNum() {
		return chapterNum;
	}

	public String getAltTag() {
		return altTag;
	}

	public boolean isTrueDel() {
		return trueDel;
	}
}
