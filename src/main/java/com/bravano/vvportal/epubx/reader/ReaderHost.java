package com.bravano.vvportal.epubx.reader;

import com.bravano.vvportal.epubx.menu.content.ContentListener;
import com.bravano.vvportal.epubx.menu.note.NoteListener;
import com.bravano.vvportal.epubx.menu.toc.TocListener;

/** The reader screen as the page manager, menus and toolbar see it. */
public interface ReaderHost {
	void setPageManager(PageManager manager);

	void setBackgroundColor(int color);

	void onToolbarDismiss();

	void onPageSelected(int page);

	void restoreToolbar();

	int[] getToolbarLocation();

	void exitReader();

	ContentListener getContentListener();

	TocListener getTocListener();

	NoteListener getNoteListener();
}
