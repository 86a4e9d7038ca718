/*
 * Asks for the text selection of one chapter, chosen by chapterNum, to end; the hide flag is fixed
 * at construction.
 */
package com.bravano.vvportal.epubx.event;

/** End the text selection of chapterNum. */
public class HideActionModeEvent {
	private int chapterNum;
	private boolean hide;

	public HideActionModeEvent(int chapterNum,boolean hide) {
		this.chapterNum = chapterNum;
		this.hide = hide;
	}

	public int getChapterNum() {
		return chapterNum;
	}

	public boolean isHide() {
		return hide;
	}
}
