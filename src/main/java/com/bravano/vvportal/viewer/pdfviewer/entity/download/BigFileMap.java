package com.bravano.vvportal.viewer.pdfviewer.entity.download;

import android.util.SparseArray;

/**
 * The page map of a big file (the big PDF or the auth file): each page's byte range.
 */
public class BigFileMap {
	public SparseArray<BigFilePage> pages;
	public int fakePageNumber;
	public long fileSize;
	public String md5;

	public BigFileMap(SparseArray<BigFilePage> pages, int fakePageNumber, long fileSize, String md5) {
		this.pages = pages;
		this.fakePageNumber = fakePageNumber;
		this.fileSize = fileSize;
		this.md5 = md5;
	}
}
