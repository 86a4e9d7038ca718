package com.bravano.vvportal.callback;

import com.bravano.vvportal.microlib.model.BookItem;

/** Navigation a page asks of its host: back, its theme colour, a favourite changed. */
public interface NavCallback {

	void onBackRequested();

	int getPageThemeColor();

	void onFavoriteChanged(BookItem item);
}
