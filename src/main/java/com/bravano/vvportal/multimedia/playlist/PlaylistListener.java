package com.bravano.vvportal.multimedia.playlist;

import com.bravano.vvportal.multimedia.model.Lesson;

/**
 * What the course player's playlist asks of its screen.
 */
public interface PlaylistListener {

	void onPlaylistClosed();

	/** Lesson ids the screen marks in the list. */
	int[] getPlaylistIds();

	void playTrack(Lesson track);

	/** isBook: play the book's own lesson list from track, else the course's. */
	void onPlaylistSwitched(boolean isBook, Lesson track);
}
