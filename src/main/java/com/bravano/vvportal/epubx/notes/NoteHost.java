package com.bravano.vvportal.epubx.notes;

import com.bravano.vvportal.epubx.reader.PageManager;

/** The reader screen as its note layers see it. */
public interface NoteHost {
	PageManager getPageManager();

	void setLeftBookmarkVisible(boolean visible);
}
