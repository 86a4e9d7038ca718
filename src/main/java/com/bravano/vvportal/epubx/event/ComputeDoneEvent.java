package com.bravano.vvportal.epubx.event;

/** Page computation finished: pageNum pages in all, chapterNum on screen. */
public class ComputeDoneEvent {
	private int chapterNum;
	private int pageNum;

	public ComputeDoneEvent(int chapterNum,int pageNum) {
		this.chapterNum = chapterNum;
		this.pageNum = pageNum;
	}

	public int getChapterNum() {
		return chapterNum;
	}

	public int getPageNum() {
		return pageNum;
	}
}
