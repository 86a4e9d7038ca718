package com.bravano.vvportal.multimedia.subtitle;

/**
 * One subtitle line: shown from start (ms) until the next line's start.
 */
public class SubtitleLine implements java.io.Serializable {

	public final int start;
	public final String text;

	public SubtitleLine(int start, String text) {
		this.start = start;
		this.text = text;
	}
}
