package com.bravano.vvportal.logic.course;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.MyApplication;

import java.io.File;

/**
 * The course player's session state, kept per book under keys "&lt;bookId&gt;_...", and its cache
 * files.
 */
public class SharedSettings {

	private static final SharedSettings INSTANCE = new SharedSettings();

	public static SharedSettings getInstance() {
		return INSTANCE;
	}

	private SharedPreferences prefs() {
		return MyApplication.instance.getSharedPreferences("course_session", Context.MODE_PRIVATE);
	}

	public void removeBook(int bookId) {
		SharedPreferences.Editor editor = prefs().edit();
		for (String key : prefs().getAll().keySet()) {
			if (key.startsWith(bookId + "_")) editor.remove(key);
		}
		editor.apply();
	}

	public void clear() {
		prefs().edit().clear().apply();
	}

	/** Deletes what the folder holds; the folder stays. */
	public void clearDir(String path) {
		File[] files = new File(path).listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) clearDir(f.getPath());
			f.delete();
		}
	}

	/** The reader's cache folder, kept for its next opening. */
	public void setCacheDir(String path) {
		prefs().edit().putString("cache_dir", path).apply();
	}

	/** Keeps bookmarks.get(index) of a book under the name (key "<bookId>_bookmark_<page>_<position>"). */
	public void addBookmark(java.util.ArrayList<com.bravano.vvportal.epubx.activity.model.BookmarkEntry> bookmarks, int index, String name, int bookId, String bookKey) {
		com.bravano.vvportal.epubx.activity.model.BookmarkEntry b = bookmarks.get(index);
		b.name = name;
		prefs().edit().putString(bookId + "_bookmark_" + b.page + "_" + b.position, name + "\t" + b.time + "\t" + bookKey).apply();
	}

	public void removeBookmark(com.bravano.vvportal.epubx.activity.model.BookmarkRemoval removal, int bookId, String bookKey) {
		prefs().edit().remove(bookId + "_bookmark_" + removal.page + "_" + removal.positionBase()).apply();
	}

	private SharedPreferences.Editor pending;

	/** The book, chapter and page read last (-1: none); kept on save(). */
	public void setLastRead(int bookId, int chapter, int page) {
		if (pending == null) pending = prefs().edit();
		pending.putInt("last_read_book", bookId).putInt("last_read_chapter", chapter).putInt("last_read_page", page);
	}

	public void save() {
		if (pending != null) {
			pending.apply();
			pending = null;
		}
	}

	/** Where a viewer of the book stood, to open there again. */
	public void saveViewerState(int bookId, int bookType, int chapter, int page) {
		prefs().edit().putInt(bookId + "_viewer_type", bookType).putInt(bookId + "_viewer_chapter", chapter)
				.putInt(bookId + "_viewer_page", page).apply();
	}
}
