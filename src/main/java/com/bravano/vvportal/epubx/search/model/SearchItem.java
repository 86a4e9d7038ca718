package com.bravano.vvportal.epubx.search.model;

import java.io.Serializable;

/**
 * A search hit: chapter page, chapter title, the text around it, and its href "keyword#offset"
 * (the hit's character offset in the chapter text). A hit made of text alone is a note line.
 */
public class SearchItem implements Serializable, Comparable<SearchItem> {
	private int pageIndex;
	private String chapterName = "";
	private String result = "";
	private String href = "";

	public SearchItem(String text) {
		this.result = text;
	}

	public SearchItem(int pageIndex, String chapterName, String result, String href) {
		this.pageIndex = pageIndex;
		this.chapterName = chapterName;
		this.result = result;
		this.href = href;
	}

	public String getDisplayText() { return result.trim(); }
	public String getResult() { return result; }
	public String getHref() { return href; }
	public int getPageIndex() { return pageIndex; }
	public String getChapterName() { return chapterName; }

	public int getOffset() {
		int i = href.lastIndexOf('#');
		return i < 0 ? 0 : Integer.parseInt(href.substring(i + 1));
	}

	/** In book order: by chapter, then by offset. */
	@Override
	public int compareTo(SearchItem o) {
		return pageIndex != o.pageIndex ? Integer.compare(pageIndex, o.pageIndex) : Integer.compare(getOffset(), o.getOffset());
	}
}
