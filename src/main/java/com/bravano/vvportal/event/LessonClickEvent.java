package com.bravano.vvportal.event;

import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.multimedia.model.Lesson;

/**
 * Posted on the event bus when a lesson row of a course is tapped: the course book, the lesson and
 * what the tap may do (playState: 0 the lesson plays, otherwise it is locked behind the purchase).
 * fromPlayButton tells the row's play button from the row itself.
 */
public class LessonClickEvent {

	public final int playState;
	public final Book book;
	public final Lesson lesson;
	public boolean fromPlayButton;

	public LessonClickEvent(int playState, Book book, Lesson lesson) {
		this.playState = playState;
		this.book = book;
		this.lesson = lesson;
	}
}
