package com.bravano.vvportal.viewer.pdfviewer.entity.download;

/**
 * One row of viewer.db's book_info: what the server's book view info says about a book. The
 * constructor takes the values in the table's column order.
 */
public class BookInfo {
	public int bookId;
	public int bookPage;
	/** Trial pages (PDF) or trial sections (EPUB). */
	public int bookFreePage;
	public long bookSize;
	public int bookWidth;
	public int bookHeight;
	public int bookBgm;
	public String bookBgmStart;
	public String bookBgmEnd;
	public int bookBgmLoop;
	public int bookPageBgmLoop;
	/** 1 = the book has a cover page. */
	public int bookDisplay;
	/** 2 = the menu is shown. */
	public int bookMenuVisible;
	public String bookFontUrl;
	/** The book's file folder on the server: files/&lt;company&gt;/{pdf|epub}/&lt;book&gt;. */
	public String bookFileUrl;
	public int bookType;
	public long bookUpdateTime;
	/** PDF: the keya zip (maps and search texts). EPUB: the auth file. */
	public String bookBigZipUrl;
	/** PDF: the big PDF. EPUB: the EPUB file. */
	public String bookBigPdfUrl;
	public String bookFirstPdfUrl;
	/** Name of the big PDF's page map inside the keya zip. */
	public String bookBigPdfMapUrl;
	/** Name of the auth file in the book's folder; empty when the book has none. */
	public String bookBigAuthUrl;
	/** Name of the auth file's page map inside the keya zip. */
	public String bookBigAuthMapUrl;

	public BookInfo(int bookId, int bookPage, int bookFreePage, long bookSize, int bookWidth, int bookHeight,
					int bookBgm, String bookBgmStart, String bookBgmEnd, int bookBgmLoop, int bookPageBgmLoop,
					int bookDisplay, int bookMenuVisible, String bookFontUrl, String bookFileUrl, int bookType,
					long bookUpdateTime, String bookBigZipUrl, String bookBigPdfUrl, String bookFirstPdfUrl,
					String bookBigPdfMapUrl, String bookBigAuthUrl, String bookBigAuthMapUrl) {
		this.bookId = bookId;
		this.bookPage = bookPage;
		this.bookFreePage = bookFreePage;
		this.bookSize = bookSize;
		this.bookWidth = bookWidth;
		this.bookHeight = bookHeight;
		this.bookBgm = bookBgm;
		this.bookBgmStart = bookBgmStart;
		this.bookBgmEnd = bookBgmEnd;
		this.bookBgmLoop = bookBgmLoop;
		this.bookPageBgmLoop = bookPageBgmLoop;
		this.bookDisplay = bookDisplay;
		this.bookMenuVisible = bookMenuVisible;
		this.bookFontUrl = bookFontUrl;
		this.bookFileUrl = bookFileUrl;
		this.bookType = bookType;
		this.bookUpdateTime = bookUpdateTime;
		this.bookBigZipUrl = bookBigZipUrl;
		this.bookBigPdfUrl = bookBigPdfUrl;
		this.bookFirstPdfUrl = bookFirstPdfUrl;
		this.bookBigPdfMapUrl = bookBigPdfMapUrl;
		this.bookBigAuthUrl = bookBigAuthUrl;
		this.bookBigAuthMapUrl = bookBigAuthMapUrl;
	}
}
