package com.bravano.vvportal.db.session.statistic;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * One use of the study-time database (from StatisticSessionManager.openSession to closeSession):
 * the open database and the rows read for an upload in this use, which deleteUploadedRecords
 * removes once the portal has taken them.
 */
public class StatisticSession {

	public final SQLiteDatabase db;

	public final List<Long> readViewerRows = new ArrayList<>();

	public final List<Long> readLessonRows = new ArrayList<>();

	StatisticSession(SQLiteDatabase db) {
		this.db = db;
	}
}
