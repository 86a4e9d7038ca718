package com.bravano.vvportal.epubx.event;

/** Turn from chapter page to the next (1) or previous (2) one. */
public class TurnChapterEvent {
	private int page;
	private int direction;
	private int scrollState;

	public TurnChapterEvent(int page,int direction,int scrollState) {
		this.page = page;
		this.direction = direction;
		this.scrollState = scrollState;
	}

	public int getPage() {
		return page;
	}

	public int getDirection() {
		return direction;
	}

	public int getScrollState() {
		return scrollState;
	}
}
