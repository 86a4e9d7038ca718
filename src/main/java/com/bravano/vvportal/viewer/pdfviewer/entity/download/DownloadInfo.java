package com.bravano.vvportal.viewer.pdfviewer.entity.download;

import java.io.Serializable;

/**
 * A book in the download queue: one row of viewer.db's download_info plus the identifiers the
 * requests need. Two infos are equal when they are for the same book.
 */
public class DownloadInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public int bookId;
	/** 0 = PDF, 1 = EPUB. */
	public int bookType;
	public int memberId;
	public String bookIdentifier = "";
	public int bookCompanyId;
	public String bookCompanyIdentifier = "";
	/** 0 = book info never fetched, 1 = fetched. */
	public int bookInfoStatus;
	/** 0 = no update pending, 1 = the book must be fetched again. */
	public int updateStatus;
	/** 0 none, 1 downloading, 2 stopped, 3 done, 4 waiting. */
	public int pdfStatus;
	public int pdfProgress;
	/** The server's update time of the files on disk. */
	public long downloadTime;
	/** Downloaded for offline reading: it keeps going when the viewer closes. */
	public boolean isOffline;
	/** The loading screen waits for this book to become openable. */
	public boolean openFlag;

	public DownloadInfo() {
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DownloadInfo && ((DownloadInfo) o).bookId == bookId;
	}

	@Override
	public int hashCode() {
		return bookId;
	}
}
