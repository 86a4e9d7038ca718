/*
 * Asks one chapter to turn to a sub-page given by position or by altTag. It also carries the
 * direction, the page count, whether to animate, and whether the tag is a search hit. The fields
 * mirror the parameters of PageController's turnToPosition and turnToTag, where a search tag has
 * the form keyword#offset.
 */
package com.bravano.vvportal.epubx.event;

/** Turn to position (or altTag) of chapterNum. */
public class PageChangedEvent {
	private int chapterNum;
	private int position;
	private String altTag;
	private int pageCount;
	private int direction;
	private boolean animated;
	private boolean search;

	public PageChangedEvent(int chapterNum,int position,String altTag,int pageCount,int direction,boolean animated,boolean search) {
		this.chapterNum = chapterNum;
		this.position = position;
		this.altTag = altTag;
		this.pageCount = pageCount;
		this.direction = direction;
		this.animated = animated;
		this.search = search;
	}

	public int getChapterNum() {
		return chapterNum;
	}

	public int getPosition() {
		return position;
	}

	public String getAltTag() {
		return altTag;
	}

	public int getPageCount() {
		return pageCount;
	}

	public int getDirection() {
		return direction;
	}

	public boolean isAnimated() {
		return animated;
	}

	public boolean isSearch() {
		return search;
	}
}
