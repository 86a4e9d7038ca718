package com.bravano.vvportal.multimedia.model;

import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.logic.course.PurchaseChecker;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The member's rights in a course: whether it plays as a trial, and which lessons are open.
 */
public class PlayRecord implements Serializable {

	public boolean trialLimited;
	public int memberId;
	private final Set<Integer> openLessons = new HashSet<>();

	/** Whether a play of the lesson of the course was logged already. */
	public boolean isRecorded(int lessonNo, int courseId) {
		return com.bravano.vvportal.download.StatisticsManager.getInstance().isPlayLogged(courseId, lessonNo);
	}

	public boolean isLessonAvailable(int lessonNo) {
		return openLessons.contains(lessonNo);
	}

	/**
	 * Opens every lesson of a bought or unlimited course; under a trial limit only the lessons
	 * numbered up to the trial count, the book's free lessons and the lessons the member bought.
	 */
	public static void apply(Book book, Album album, PlayRecord record) {
		record.openLessons.clear();
		boolean all = !record.trialLimited || PurchaseChecker.isPurchased(book);
		for (Lesson lesson : album.lessons) {
			if (all || lesson.lessonNo <= album.trialLessonCount || book.freeLessonIds.contains(String.valueOf(lesson.id))
					|| book.paidLessonIds.contains(String.valueOf(lesson.id))) {
				record.openLessons.add(lesson.lessonNo);
			}
		}
	}
}
