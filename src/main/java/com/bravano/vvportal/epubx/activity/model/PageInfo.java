package com.bravano.vvportal.epubx.activity.model;

/** A place in the book: chapter page, sub-page start (..end), or a tag (anchor or search text). */
public class PageInfo {
	private final int page;
	private int start;
	private int end;
	private String title = "";

	public PageInfo(int page, int start) {
		this.page = page;
		this.start = start;
		this.end = start;
	}

	public PageInfo(int page, String text) {
		this.page = page;
		this.title = text;
	}

	public PageInfo(int page, int start, int end) {
		this(page, start);
		this.end = end;
	}

	public int getPage() { return page; }
	public int getStart() { return start; }
	public int getEnd() { return end; }
	public String getTitle() { return title; }

	public boolean isInvalid() {
		return page < 1 || start < 0;
	}

	/** Landscape shows sub-pages in pairs: an odd start moves to the pair's second page. */
	public void alignStart() {
		start++;
	}

	public void alignEnd() {
		start--;
	}

	public void setAnchor(int page, String anchorId) {
		title = anchorId;
	}
}
