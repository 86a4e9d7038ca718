package com.bravano.vvportal.multimedia.subtitle;

import java.util.ArrayList;
import java.util.List;

/**
 * An audio lesson's subtitles (lyrics), timed, or plain text when the file has no times.
 */
public class MediaItem {

	public int bookId;
	public int lessonId;
	public String subtitleKey;
	public boolean isPlainText;
	public List<SubtitleLine> lines = new ArrayList<>();
}
