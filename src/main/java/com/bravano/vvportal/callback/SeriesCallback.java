package com.bravano.vvportal.callback;

import com.bravano.vvportal.entity.Book;

/**
 * What a series' detail page asks its host for: to open one of the series' books.
 */
public interface SeriesCallback {

	void onBookClick(Book book);
}
