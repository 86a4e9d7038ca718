package com.bravano.vvportal.epubx.activity.fragment;

import android.graphics.Bitmap;

/** What a page controller shows in its page fragment. */
public interface PageFragmentListener {
	void setPageNumber(boolean isDoublePage, int pageSeq, int pageCount);

	void setChapterName(String chapterName);

	void showBitmap(Bitmap bitmap);

	void hideImage();
}
