package com.bravano.vvportal.multimedia.event;

import com.bravano.vvportal.multimedia.playback.MultimediaService;

/**
 * A host (named by tag) bound the playback service; its mini player bars take the service.
 */
public class MediaServiceBoundEvent {

	public final MultimediaService service;
	public final String tag;

	public MediaServiceBoundEvent(MultimediaService service, String tag) {
		this.service = service;
		this.tag = tag;
	}
}
