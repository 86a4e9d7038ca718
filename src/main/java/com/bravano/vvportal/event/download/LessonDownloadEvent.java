package com.bravano.vvportal.event.download;

import com.bravano.vvportal.entity.Special;

/**
 * Posted on the event bus when one lesson of a course has been downloaded.
 */
public class LessonDownloadEvent {

	public final int courseId;
	public final int lessonNo;

	public LessonDownloadEvent(int courseId, int lessonNo) {
		this.courseId = courseId;
		this.lessonNo = lessonNo;
	}

	/** Whether the event is about a lesson of the special's course. */
	public static boolean isForSpecial(LessonDownloadEvent event, Special special) {
		return special != null && special.course != null && event.courseId == special.course.id;
	}
}
