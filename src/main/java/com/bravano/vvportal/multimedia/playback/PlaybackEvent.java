package com.bravano.vvportal.multimedia.playback;

import com.bravano.vvportal.multimedia.model.Lesson;

/**
 * Posted on the event bus: state 1 a lesson is ready to play, 2 playback ended.
 */
public class PlaybackEvent {

	public final int state;
	public final Lesson lesson;

	public PlaybackEvent(int state, Lesson lesson) {
		this.state = state;
		this.lesson = lesson;
	}

	public boolean isPlayStart() {
		return state == 1;
	}

	public boolean isPlayStop() {
		return state == 2;
	}
}
