package com.bravano.vvportal.viewer.pdfviewer.entity.download;

/**
 * One download task: a row of viewer.db's file_info. linkId and linkEventType are not stored;
 * they tell a media jump which link asked for the file.
 */
public class FileInfo {
	public int fileBookId;
	/** One of DownloadConst.FILE_TYPE_*. */
	public int fileType;
	public int filePageNo;
	/** Download order; lower first. */
	public int fileOrderNo;
	public int fileMediaId;
	public long fileSize;
	/** Path under the download server, e.g. files/c1/pdf/b1/x.pdf. */
	public String fileDownloadUrl;
	/** DownloadConst.FILE_DOWNLOAD_NO or FILE_DOWNLOAD_OK. */
	public int fileDownloadStatus;
	public int linkId;
	public int linkEventType;

	public FileInfo() {
	}

	public FileInfo(int fileBookId, int fileType, int filePageNo, int fileOrderNo, int fileMediaId, long fileSize,
					String fileDownloadUrl, int fileDownloadStatus) {
		this.fileBookId = fileBookId;
		this.fileType = fileType;
		this.filePageNo = filePageNo;
		this.fileOrderNo = fileOrderNo;
		this.fileMediaId = fileMediaId;
		this.fileSize = fileSize;
		this.fileDownloadUrl = fileDownloadUrl;
		this.fileDownloadStatus = fileDownloadStatus;
	}
}
