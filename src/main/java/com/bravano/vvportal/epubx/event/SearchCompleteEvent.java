/*
 * Hands over one search step's hits as a list of SearchItem with two flags, newSearch and
 * previous, fixed at construction. The list is stored as given, not copied.
 */
package com.bravano.vvportal.epubx.event;

/** Search hits of one search step. */
public class SearchCompleteEvent {
	private java.util.ArrayList<com.bravano.vvportal.epubx.search.model.SearchItem> results;
	private boolean newSearch;
	private boolean previous;

	public SearchCompleteEvent(java.util.ArrayList<com.bravano.vvportal.epubx.search.model.SearchItem> results,boolean newSearch,boolean previous) {
		this.results = results;
		this.newSearch = newSearch;
		this.previous = previous;
	}

	public java.util.ArrayList<com.bravano.vvportal.epubx.search.model.SearchItem> getResults() {
		return results;
	}

	public boolean isNewSearch() {
		return newSearch;
	}

	public boolean isPrevious() {
		return previous;
	}
}
