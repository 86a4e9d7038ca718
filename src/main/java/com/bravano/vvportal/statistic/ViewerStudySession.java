package com.bravano.vvportal.statistic;

import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.logs.LogTool;

/**
 * The viewer's study timer (one book view): each run records the time since the last one.
 */
public class ViewerStudySession implements Runnable {

	public final Book book;
	public final String bv;
	public final String timerId;
	public final Book parent;

	public ViewerStudySession(Book book, String bv, String timerId, Book parent) {
		this.book = book;
		this.bv = bv;
		this.timerId = timerId;
		this.parent = parent;
	}

	@Override
	public void run() {
		try {
			BookStatisticHelper.recordViewerStudy(book, bv, timerId, parent);
		} catch (RuntimeException e) {
			// A periodic task that throws is never run again: the timer keeps going.
			LogTool.error(e);
		}
	}
}
