package com.bravano.vvportal.microlib.event;

import com.bravano.vvportal.microlib.model.BookItem;
import java.util.List;

/** A page of search results for a search tab arrived (results null on failure). */
public class ResultReadyEvent {

	public String tag;
	public String category;
	public List<BookItem> results;
	public int pageCount;

	public ResultReadyEvent(String tag, String category, List<BookItem> results, int pageCount) {
		this.tag = tag;
		this.category = category;
		this.results = results;
		this.pageCount = pageCount;
	}
}
