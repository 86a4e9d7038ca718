package com.bravano.vvportal.epubx.search;

public interface SearchContract {
	interface SearchListener {
		void onResultData(SearchResultData data);
	}

	/** The search's link to its panel, released with the panel's views. */
	interface SearchResultData {
		void release();
	}
}
