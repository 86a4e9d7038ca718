package com.bravano.vvportal.database.helper.session;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravano.vvportal.MyApplication;

/**
 * Opens microlib.db for each session and closes it when the last session is closed. Tables:
 * ml_book (a library book with its origins, as the portal's JSON), ml_cache (keyed JSON: pages,
 * categories, read counts, request times), ml_item (favourites and browse history per member) and
 * ml_search (searched keywords per member, -1 for the common history).
 */
public class DbSessionManager {

	private static DbSessionManager instance;

	private final Helper helper = new Helper(MyApplication.instance);

	private int sessions;

	public static synchronized DbSessionManager getInstance() {
		if (instance == null) instance = new DbSessionManager();
		return instance;
	}

	public synchronized DbSession openSession() {
		sessions++;
		return new DbSession(helper.getWritableDatabase());
	}

	public synchronized void closeSession() {
		if (sessions > 0) sessions--;
		if (sessions == 0) helper.close();
	}

	private static class Helper extends SQLiteOpenHelper {

		Helper(Context context) {
			super(context, "microlib.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE ml_book (id INTEGER PRIMARY KEY, lib_type INTEGER, company_id INTEGER, json TEXT)");
			db.execSQL("CREATE TABLE ml_cache (k TEXT PRIMARY KEY, v TEXT, t INTEGER)");
			db.execSQL("CREATE TABLE ml_item (book_id INTEGER, user_id INTEGER, kind TEXT, item_id INTEGER, group_id INTEGER, json TEXT, t INTEGER)");
			db.execSQL("CREATE TABLE ml_search (book_id INTEGER, user_id INTEGER, keyword TEXT, t INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Version 1 is the only version.
		}
	}
}
