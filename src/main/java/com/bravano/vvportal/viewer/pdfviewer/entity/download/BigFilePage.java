package com.bravano.vvportal.viewer.pdfviewer.entity.download;

/**
 * One page's byte range [start, end] (end inclusive) inside a big file.
 */
public class BigFilePage {
	public int page;
	public long start;
	public long end;
	public String md5;

	public BigFilePage(int page, long start, long end, String md5) {
		this.page = page;
		this.start = start;
		this.end = end;
		this.md5 = md5;
	}
}
