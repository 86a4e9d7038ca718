package com.bravano.vvportal.viewer.pdfviewer.entity.download;

/**
 * Where one PDF page is kept on disk: the file, and the byte range of the page in the big file on
 * the server (in auth mode the same range inside the local auth file).
 */
public class PdfAuthFileInfo {
	public String filePath;
	public int page;
	public long start;
	public long end;

	public PdfAuthFileInfo(String filePath, int page, long start, long end) {
		this.filePath = filePath;
		this.page = page;
		this.start = start;
		this.end = end;
	}
}
