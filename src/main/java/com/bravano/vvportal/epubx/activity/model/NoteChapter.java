/*
 * Serializable record of one chapter page's notes, keyed by book id and chapter.
 */
package com.bravano.vvportal.epubx.activity.model;

import java.io.Serializable;
import java.util.ArrayList;

/** The notes of one chapter page of a book. */
public class NoteChapter implements Serializable {
	public int bookId;
	public int chapter;
	public String title;
	public ArrayList<NoteItem> items = new ArrayList<>();

	/**
	 * items starts with this one entry, and later notes of the chapter are appended to it.
	 */
	public NoteChapter(int bookId, int chapter, String title, NoteItem first) {
		this.bookId = bookId;
		this.chapter = chapter;
		this.title = title;
		items.add(first);
	}
}
