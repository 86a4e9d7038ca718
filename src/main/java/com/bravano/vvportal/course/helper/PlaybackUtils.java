package com.bravano.vvportal.course.helper;

import com.bravano.vvportal.entity.Course;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.recyclerview.adapter.LessonAdapter;
import com.bravano.vvportal.util.DeviceChecker;

import java.util.List;

/**
 * Keeps the lesson rows of a course's detail page in step with the lessons' downloads.
 */
public class PlaybackUtils {

	/** Download state of the lesson (1 downloading, 2 stopped, 3 done, 4 waiting, 5 error). */
	public static void setLessonDownloadState(int lessonNo, int state, Course course, LessonAdapter adapter) {
		Lesson lesson = find(lessonNo, course);
		if (lesson == null) return;
		lesson.downloadStatus = state;
		adapter.notifyLessonChanged(lesson);
	}

	/** Downloaded percent of the lesson. */
	public static void setLessonProgress(int lessonNo, int progress, Course course, LessonAdapter adapter) {
		Lesson lesson = find(lessonNo, course);
		if (lesson == null) return;
		lesson.downloadProgress = progress;
		adapter.notifyLessonChanged(lesson);
	}

	/**
	 * After the course's download stopped or failed: a lesson whose file is there is done, one that
	 * was still under way is stopped. eachRow redraws only the rows that changed, else the list.
	 */
	public static void refreshLessonStates(List<Lesson> lessons, LessonAdapter adapter, boolean eachRow) {
		if (lessons == null) return;
		for (Lesson lesson : lessons) {
			int old = lesson.downloadStatus;
			if (lesson.fileUrl != null && DeviceChecker.getLessonFile(lesson.courseId, lesson.fileUrl).exists()) {
				lesson.downloadStatus = 3;
				lesson.downloadProgress = 100;
			} else if (old == 1 || old == 4) {
				lesson.downloadStatus = 2;
			}
			if (eachRow && old != lesson.downloadStatus) adapter.notifyLessonChanged(lesson);
		}
		if (!eachRow) adapter.notifyDataSetChanged();
	}

	private static Lesson find(int lessonNo, Course course) {
		for (Lesson lesson : course.lessons) {
			if (lesson.lessonNo == lessonNo) return lesson;
		}
		return null;
	}
}
