package com.bravano.vvportal.epubx.event;

/** A font download state: 1 downloading (progress in percent), 3 done, 0 failed (progress -1). */
public class DownloadUpdateEvent {
	public int fontId;
	public int state;
	public int progress;

	public DownloadUpdateEvent(int fontId,int state,int progress) {
		this.fontId = fontId;
		this.state = state;
		this.progress = progress;
	}
}
