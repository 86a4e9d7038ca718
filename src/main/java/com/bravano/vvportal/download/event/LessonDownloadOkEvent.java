package com.bravano.vvportal.download.event;

import com.bravano.vvportal.multimedia.model.Album;
import com.bravano.vvportal.multimedia.video.model.VideoStatus;

/**
 * A course lesson's file is downloaded: posted on the event bus. videoStatus names a protected
 * video's file, else null.
 */
public class LessonDownloadOkEvent {

	public final int courseId;
	public final int lessonNo;
	public final VideoStatus videoStatus;

	public LessonDownloadOkEvent(int courseId, int lessonNo, VideoStatus videoStatus) {
		this.courseId = courseId;
		this.lessonNo = lessonNo;
		this.videoStatus = videoStatus;
	}

	public static boolean matches(LessonDownloadOkEvent event, Album album) {
		return event != null && album != null && event.courseId == album.id;
	}
}
