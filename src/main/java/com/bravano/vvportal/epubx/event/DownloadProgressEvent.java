package com.bravano.vvportal.epubx.event;

/** Bytes of a font download so far. */
public class DownloadProgressEvent {
	private int fontId;
	private long progress;

	public DownloadProgressEvent(int fontId,long progress) {
		this.fontId = fontId;
		this.progress = progress;
	}

	public int getFontId() {
		return fontId;
	}

	public long getProgress() {
		return progress;
	}
}
