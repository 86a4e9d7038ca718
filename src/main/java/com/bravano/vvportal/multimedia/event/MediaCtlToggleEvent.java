package com.bravano.vvportal.multimedia.event;

/**
 * The mini player bars are taken down (the media was stopped); enabled tells whether playback may
 * be started again.
 */
public class MediaCtlToggleEvent {

	public final boolean enabled;

	public MediaCtlToggleEvent(boolean enabled) {
		this.enabled = enabled;
	}
}
