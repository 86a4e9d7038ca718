package com.bravano.vvportal.epubx.event;

/** A chapter shows its sub-page pageSpan of pageSpanEnd; startPage is its number in the book. */
public class PageEvent {
	private int page;
	private String title;
	private int startPage;
	private int pageSpan;
	private int pageSpanEnd;

	public PageEvent(int page,String title,int startPage,int pageSpan,int pageSpanEnd) {
		this.page = page;
		this.title = title;
		this.startPage = startPage;
		this.pageSpan = pageSpan;
		this.pageSpanEnd = pageSpanEnd;
	}

	public int getPage() {
		return page;
	}

	public String getTitle() {
		return title;
	}

	public int getStartPage() {
		return startPage;
	}

	public int getPageSpan() {
		return pageSpan;
	}

	public int getPageSpanEnd() {
		return pageSpanEnd;
	}
}
