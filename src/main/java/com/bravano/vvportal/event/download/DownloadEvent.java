package com.bravano.vvportal.event.download;

/**
 * Posted on the event bus when a course's download changes state (status as the download
 * broadcasts give it: 2 stopped, 5 failed).
 */
public class DownloadEvent {

	public final int courseId;
	public final int status;

	public DownloadEvent(int courseId, int status) {
		this.courseId = courseId;
		this.status = status;
	}
}
