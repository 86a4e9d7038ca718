/*
 * Counts open study.db sessions in one lazily made singleton: openSession opens (or reuses) the
 * writable database and hands it out in a new StatisticSession, and closeSession closes the helper
 * once the count is back to zero. Both methods are synchronized on the manager, so the count and
 * the helper's open state change together.
 */
package com.bravano.vvportal.db.session.statistic;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravano.vvportal.MyApplication;

/**
 * Opens study.db (the study-time records: tables viewerStudy and lessonStudy) for each session and
 * closes it when the last open session is closed.
 */
public class StatisticSessionManager {

	private static StatisticSessionManager instance;

	private final StudyHelper helper = new StudyHelper(MyApplication.instance);

	private int sessions;

	public static synchronized StatisticSessionManager getInstance() {
		if (instance == null) instance = new StatisticSessionManager();
		return instance;
	}

	public synchronized StatisticSession openSession() {
		// getWritableDatabase runs before the count rises, so if it throws the count stays as it
		// was.
		StatisticSession session = new StatisticSession(helper.getWritableDatabase());
		sessions++;
		return session;
	}

	public synchronized void closeSession() {
		if (sessions > 0) sessions--;
		if (sessions == 0) helper.close();
	}

	private static class StudyHelper extends SQLiteOpenHelper {

		StudyHelper(Context context) {
			super(context, "study.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String record = "id INTEGER PRIMARY KEY AUTOINCREMENT, timer_id TEXT NOT NULL, user_id INTEGER, org_id INTEGER, "
					+ "book_id INTEGER, type_code INTEGER, type_title TEXT, bv TEXT, time_long INTEGER NOT NULL, "
					+ "first_access_time INTEGER NOT NULL, last_access_time INTEGER NOT NULL";
			db.execSQL("CREATE TABLE viewerStudy (" + record + ")");
			// lessonStudy has every viewerStudy column plus the four channel and sync columns.
			db.execSQL("CREATE TABLE lessonStudy (" + record
					+ ", channel_type INTEGER, channel_id INTEGER, sync_type INTEGER, sync_channel_id INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Version 1 is the only version.
		}
	}
}
