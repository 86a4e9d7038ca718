/*
 * Requests a font download with the same fontId, fileSize and fileName that
 * FontDownloader.download takes.
 */
package com.bravano.vvportal.epubx.event;

/** Download the font fileName. */
public class DownloadRequestEvent {
	public int fontId;
	public long fileSize;
	public String fileName;

	public DownloadRequestEvent(int fontId,long fileSize,String fileName) {
		this.fontId = fontId;
		this.fileSize = fileSize;
		this.fileName = fileName;
	}
}
