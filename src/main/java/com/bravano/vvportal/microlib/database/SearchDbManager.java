package com.bravano.vvportal.microlib.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import java.io.File;

/** The libraries' search data (an SQLite file per library), opened while a library is shown. */
public class SearchDbManager {

	private static SearchDbManager instance;
	private final SparseArray<SearchDb> databases = new SparseArray<>();

	public static synchronized SearchDbManager getInstance() {
		if (instance == null) instance = new SearchDbManager();
		return instance;
	}

	public synchronized SearchDb getDatabase(int libId) {
		SearchDb db = databases.get(libId);
		if (db == null) {
			db = new SearchDb();
			databases.put(libId, db);
		}
		return db;
	}

	public static class SearchDb {

		private SQLiteDatabase db;

		/** Opens the file read-only; a library without search data (no path or no file) has none open. */
		public synchronized void open(String path) {
			if (db != null || path == null || !new File(path).isFile()) return;
			db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		}

		public synchronized boolean isOpen() {
			return db != null;
		}

		public synchronized void close() {
			if (db != null) db.close();
			db = null;
		}
	}
}
