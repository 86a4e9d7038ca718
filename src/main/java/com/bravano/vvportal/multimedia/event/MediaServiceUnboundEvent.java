package com.bravano.vvportal.multimedia.event;

/**
 * A host (named by tag) unbound the playback service; its mini player bars drop it.
 */
public class MediaServiceUnboundEvent {

	public final String tag;

	public MediaServiceUnboundEvent(String tag) {
		this.tag = tag;
	}
}
