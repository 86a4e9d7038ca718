package com.bravano.vvportal.epubx.activity;

import com.bravano.vvportal.epubx.activity.model.PageInfo;
import com.bravano.vvportal.epubx.reader.PageManager;

/** What the reader's pages, search and toolbar ask of the reader screen. */
public interface EPubXHost {
	/** Searches text from chapter on (backward: towards the start); newSearch starts a result list. */
	void searchChapter(int chapter, String text, boolean newSearch, boolean backward);

	PageManager getPageManager();

	int getComputedPageCount();

	boolean isComputeDone();

	/** The sub-page start recorded for a chapter page (-2 highlights, -1 saved progress). */
	int getPageSpan(int page);

	void turnToPage(int turnType, PageInfo pageInfo, boolean emit);

	void showToolbarMenu();

	void onNoteSelectStart();

	/** The selection's menu (copy, highlight, note) at top, left (px). */
	void showNotePopupMenu(float top, float left);

	/** The dialog of a chapter's note (jump to it, delete it); position: its place among the chapter's notes. */
	void showNoteDialogue(int chapter, String noteId, int position);

	void setLeftBookmarkVisible(boolean visible);
}
