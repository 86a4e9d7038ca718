package com.bravano.vvportal.epubx.activity.model;

/** A table-of-contents entry: its chapter page and anchor id (null or empty: the page start). */
public class NoteAnchor {
	public int page;
	public String anchorId;

	public NoteAnchor(int page, String anchorId) {
		this.page = page;
		this.anchorId = anchorId;
	}
}
