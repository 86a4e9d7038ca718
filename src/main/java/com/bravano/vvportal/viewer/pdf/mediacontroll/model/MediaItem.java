package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

import java.io.Serializable;

/**
 * One playable piece of a page's media: a part of a link's audio, a page's or the book's music, or
 * a video link. mediaType: 1 music, 2 link audio, 3 video, 4 linked media list. actionType says what
 * a click on it does (1 change source, 2 play link audio, 3 play linked media, 4-6 handled by its
 * view, 7 error, 10 its file could not be loaded; actionValue then carries the detail).
 */
public class MediaItem implements Serializable {
	public int pageIndex;
	public int linkId;
	public int mediaId;
	/** The part of the link's audio this item plays (links list several "mediaId_start_end"). */
	public int segment;
	public int mediaType;
	public int actionType;
	public String actionValue;
	public String title;
	/** The local file, or null while it is missing. */
	public String file;
	public int startMs;
	public int endMs;
	/** Music bound to its page (page music) rather than to a range of the book. */
	public boolean grouped;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof MediaItem)) return false;
		MediaItem m = (MediaItem) o;
		return pageIndex == m.pageIndex && linkId == m.linkId && mediaId == m.mediaId && segment == m.segment
				&& mediaType == m.mediaType;
	}

	@Override
	public int hashCode() {
		return ((pageIndex * 31 + linkId) * 31 + mediaId) * 31 + segment * 7 + mediaType;
	}
}
