/*
 * Carries one reader change to the page fragments, and type tells which fields count. Each
 * constructor fills only its own fields and leaves the rest at 0, null or false. One form takes a
 * tag for theme or note changes, and the others take a chapter with a search text, a percentage or
 * a position.
 */
package com.bravano.vvportal.epubx.event;

/** A reader change for the page fragments: 1 night toggle, 2 day theme (altTag is the colour), 3 text size, 4 line height, 5 font or search re-layout of chapterNum. */
public class ActivityEvent {
	private int chapterNum;
	private int type;
	private String altTag;
	private boolean noteOperation;
	private int position;
	private float percentage;
	private String searchText;

	public ActivityEvent(String altTag,boolean noteOperation,int type) {
		this.altTag = altTag;
		this.noteOperation = noteOperation;
		this.type = type;
	}

	public ActivityEvent(int chapterNum,String searchText,int type) {
		this.chapterNum = chapterNum;
		this.searchText = searchText;
		this.type = type;
	}

	public ActivityEvent(int chapterNum,float percentage,int type) {
		this.chapterNum = chapterNum;
		this.percentage = percentage;
		this.type = type;
	}

	/**
	 * Java picks among the String, float and int overloads by the second argument's static type.
	 * An int passed where a percentage is meant lands here and leaves percentage at 0.
	 */
	public ActivityEvent(int chapterNum,int position,int type) {
		this.chapterNum = chapterNum;
		this.position = position;
		this.type = type;
	}

	public int getChapterNum() {
		return chapterNum;
	}

	public int getType() {
		return type;
	}

	public String getAltTag() {
		return altTag;
	}

	public boolean getNoteOperation() {
		return noteOperation;
	}

	public int getPosition() {
		return position;
	}

	public float getPercentage() {
		return percentage;
	}

	public String getSearchText() {
		return searchText;
	}
}
