package com.bravano.vvportal.viewer.pdfviewer.entity.download;

/**
 * A media file of a book: a row of viewer.db's media_list. mediaType is
 * DownloadConst.MEDIA_TYPE_* (1 audio, 2 video, 3 image, 4 text).
 */
public class BookMedia {
	public int mediaId;
	public int mediaType;
	public String mediaUrl;
	public long mediaFileSize;
	public int mediaBookId;

	public BookMedia(int mediaId, int mediaType, String mediaUrl, long mediaFileSize, int mediaBookId) {
		this.mediaId = mediaId;
		this.mediaType = mediaType;
		this.mediaUrl = mediaUrl;
		this.mediaFileSize = mediaFileSize;
		this.mediaBookId = mediaBookId;
	}
}
