/*
 * Names a note to delete by its chapter and its tag, the note id. position is carried as given.
 */
package com.bravano.vvportal.epubx.event;

/** Delete the note altTag of chapterNum. */
public class DeleteNoteEvent {
	private int chapterNum;
	private String altTag;
	private int position;

	public DeleteNoteEvent(int chapterNum,String altTag,int position) {
		this.chapterNum = chapterNum;
		this.altTag = altTag;
		this.position = position;
	}

	public int getChapterNum() {
		return chapterNum;
	}

	public String getAltTag() {
		return altTag;
	}

	public int getPosition() {
		return position;
	}
}
