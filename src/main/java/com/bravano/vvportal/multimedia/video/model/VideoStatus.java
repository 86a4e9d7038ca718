package com.bravano.vvportal.multimedia.video.model;

import java.io.Serializable;

/**
 * Where a downloaded protected video lies.
 */
public class VideoStatus implements Serializable {

	public String path;

	public VideoStatus(String path) {
		this.path = path;
	}
}
