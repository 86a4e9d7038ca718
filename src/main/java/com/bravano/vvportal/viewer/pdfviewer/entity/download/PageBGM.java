package com.bravano.vvportal.viewer.pdfviewer.entity.download;

/**
 * Background music for a page range: a row of viewer.db's book_page_bgm.
 */
public class PageBGM {
	public int bgmId;
	public int bgmBookId;
	public int bgmMediaId;
	public String bgmStart;
	public String bgmEnd;
	public int bgmBookPage;

	public PageBGM(int bgmId, int bgmBookId, int bgmMediaId, String bgmStart, String bgmEnd, int bgmBookPage) {
		this.bgmId = bgmId;
		this.bgmBookId = bgmBookId;
		this.bgmMediaId = bgmMediaId;
		this.bgmStart = bgmStart;
		this.bgmEnd = bgmEnd;
		this.bgmBookPage = bgmBookPage;
	}
}
