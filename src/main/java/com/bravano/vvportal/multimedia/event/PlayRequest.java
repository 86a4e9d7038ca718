package com.bravano.vvportal.multimedia.event;

import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookSource;
import com.bravano.vvportal.multimedia.model.Album;
import com.bravano.vvportal.multimedia.model.PlayRecord;

/**
 * What MultimediaService.startPlayback plays: the course book, its course, the member's rights and
 * the lesson key of a trial file.
 */
public class PlayRequest {

	public Book book;
	public BookSource bookSource;
	public Album course;
	public PlayRecord playRecord;
	public String lessonKey;
}
