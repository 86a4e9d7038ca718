/*
 * Pairs an action code with the chapter it is for; both are fixed at construction and read through
 * getters.
 */
package com.bravano.vvportal.epubx.event;

/** Media of chapterNum: 1 play, 2 pause, 3 stop others. */
public class PageSyncEvent {
	private int action;
	private int chapterNum;

	public PageSyncEvent(int action,int chapterNum) {
		this.action = action;
		this.chapterNum = chapterNum;
	}

	public int getAction() {
		return action;
	}

	public int getChapterNum() {
		return chapterNum;
	}
}
