package com.bravano.vvportal.multimedia.model;

import java.io.Serializable;

/**
 * How a book's media play in the course player: as lessons of a course (0) or as the whole book (1).
 */
public class MediaConfig implements Serializable {

	public static final int PLAY_WHOLE_BOOK = 1;

	public int playMode;

	public boolean isWholeBook() {
		return playMode == PLAY_WHOLE_BOOK;
	}
}
