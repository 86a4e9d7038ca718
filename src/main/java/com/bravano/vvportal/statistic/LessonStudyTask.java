package com.bravano.vvportal.statistic;

import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.multimedia.model.Lesson;

/**
 * A lesson's study timer: each run records the time since the last one.
 */
public class LessonStudyTask implements Runnable {

	public final Book book;
	public final Lesson lesson;
	public final String bv;
	public final String timerId;

	public LessonStudyTask(Book book, Lesson lesson, String bv, String timerId) {
		this.book = book;
		this.lesson = lesson;
		this.bv = bv;
		this.timerId = timerId;
	}

	@Override
	public void run() {
		try {
			BookStatisticHelper.recordLessonStudy(book, lesson, bv, timerId);
		} catch (RuntimeException e) {
			// A periodic task that throws is never run again: the timer keeps going.
			LogTool.error(e);
		}
	}
}
