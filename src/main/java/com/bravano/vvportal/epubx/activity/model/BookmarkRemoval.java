package com.bravano.vvportal.epubx.activity.model;

/** The bookmark removed: page, sub-page span (of spanEnd) and the position of the real entry. */
public class BookmarkRemoval {
	public int page, span, spanEnd, position;

	public void set(int page, int span, int spanEnd, int position) {
		this.page = page;
		this.span = span;
		this.spanEnd = spanEnd;
		this.position = position;
	}

	/** The stored position of the removed bookmark: the real entry's, else the span's. */
	public int positionBase() {
		return position != 0 ? position : (int) ((float) (span * 5 - 2) / (spanEnd * 5) * 100000);
	}
}
