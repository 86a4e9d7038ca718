package com.bravano.vvportal.epubx.activity.model;

import java.io.Serializable;

/** A bookmark: chapter page, position in it (0..100000), type ("" set by the reader), orientation, time. */
public class BookmarkEntry implements Serializable {
	public int page;
	public int position;
	public String type;
	public int landscape;
	public int time;
	public String name = "";

	public BookmarkEntry(int page, int position, String type, int landscape, int time) {
		this.page = page;
		this.position = position;
		this.type = type;
		this.landscape = landscape;
		this.time = time;
	}
}
