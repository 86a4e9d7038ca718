/*
 * Plain holder filled by MediaItemHelper.parseMediaPlayItem; lines stays empty when the subtitle
 * file has no timed lines.
 */
package com.bravano.vvportal.multimedia.subtitle;

import java.util.ArrayList;
import java.util.List;

/**
 * A video lesson's timed subtitles.
 */
public class MediaPlayItem {

	public int bookId;
	public int lessonId;
	public String subtitleKey;
	public List<SubtitleLine> lines = new ArrayList<>();
}
