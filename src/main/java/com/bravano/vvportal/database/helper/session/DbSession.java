package com.bravano.vvportal.database.helper.session;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** One use of the micro library database (from openSession to closeSession). */
public class DbSession {

	public final SQLiteDatabase db;

	DbSession(SQLiteDatabase db) {
		this.db = db;
	}

	/** The value stored under the key, or null. */
	public String get(String key) {
		try (Cursor c = db.rawQuery("SELECT v FROM ml_cache WHERE k = ?", new String[]{key})) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** When the key was last stored (ms), or 0. */
	public long time(String key) {
		try (Cursor c = db.rawQuery("SELECT t FROM ml_cache WHERE k = ?", new String[]{key})) {
			return c.moveToFirst() ? c.getLong(0) : 0;
		}
	}

	public void put(String key, String value) {
		ContentValues cv = new ContentValues();
		cv.put("k", key);
		cv.put("v", value);
		cv.put("t", System.currentTimeMillis());
		db.replace("ml_cache", null, cv);
	}
}
