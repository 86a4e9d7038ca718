/*
 * Carries a chapter number and a turn direction from a volume key press; both values are fixed
 * once the event is built.
 */
package com.bravano.vvportal.epubx.event;

/** A volume key turns chapterNum: 1 next, 2 previous. */
public class VolumeTurnPageEvent {
	private int chapterNum;
	private int direction;

	public VolumeTurnPageEvent(int chapterNum,int direction) {
		this.chapterNum = chapterNum;
		this.direction = direction;
	}

	public int getChapterNum() {
		return chapterNum;
	}

	public int getDirection() {
		return direction;
	}
}
