package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

import java.util.ArrayList;

/** The media of one page: its links' items in their audio order and the page's own music. */
public class MediaGroup {
	public final int pageIndex;
	public final ArrayList<MediaItem> linkItems = new ArrayList<>();
	public final ArrayList<MediaItem> bgmItems = new ArrayList<>();

	public MediaGroup(int pageIndex) {
		this.pageIndex = pageIndex;
	}
}
