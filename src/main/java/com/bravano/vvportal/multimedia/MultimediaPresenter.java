package com.bravano.vvportal.multimedia;

import com.bravano.vvportal.multimedia.playback.PlayerController;

/**
 * Gives the course player screen its PlayerController, which reports back to the screen.
 */
public class MultimediaPresenter {

	public MultimediaPresenter(MultimediaActivity activity) {
		activity.setPlayerController(new PlayerController(activity));
	}
}
