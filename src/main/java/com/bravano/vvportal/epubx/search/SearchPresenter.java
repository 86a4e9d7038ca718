package com.bravano.vvportal.epubx.search;

/** Links the search panel to the search while the panel's views live. */
public class SearchPresenter implements SearchContract.SearchResultData {
	private SearchContract.SearchListener listener;

	public SearchPresenter(SearchContract.SearchListener listener) {
		this.listener = listener;
		listener.onResultData(this);
	}

	@Override
	public void release() {
		listener = null;
	}
}
