package com.bravano.vvportal.callback;

import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookSource;
import com.bravano.vvportal.entity.CateRequest;
import com.bravano.vvportal.entity.Chapter;
import com.bravano.vvportal.entity.Link;

/** What the host hears of the book behind a page: its detail, chapters, sections and links. */
public interface BookCallback {

	void onBookChanged(Book book);

	void onDetailLoaded(CateRequest origin);

	void onChapterLoaded(CateRequest origin, Chapter chapter);

	void onSectionLoaded(CateRequest origin, BookSource section, boolean isOfflineMode, int count);

	void onSectionOpened(CateRequest origin, BookSource section, boolean isOfflineMode, int count);

	void onSectionClosed(CateRequest origin, BookSource section);

	void onLinkOpened(Link link, String bookTitle);
}
