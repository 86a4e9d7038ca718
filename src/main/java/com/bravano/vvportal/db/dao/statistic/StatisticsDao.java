package com.bravano.vvportal.db.dao.statistic;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.bravano.vvportal.db.session.statistic.StatisticSession;
import com.bravano.vvportal.statistic.entity.LessonStatisticRecord;
import com.bravano.vvportal.statistic.entity.StatisticRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The study-time records in study.db: one row per timer (viewerStudy, lessonStudy), whose time
 * grows while its timer runs; read for an upload, deleted once uploaded.
 */
public class StatisticsDao {

	public static final String TABLE_VIEWER = "viewerStudy";
	public static final String TABLE_LESSON = "lessonStudy";

	private static final StatisticsDao INSTANCE = new StatisticsDao();

	/** The time_long of each row as read for an upload, keyed by table and row id. */
	private final Map<String, Long> readTimeLongs = new ConcurrentHashMap<>();

	public static StatisticsDao getInstance() {
		return INSTANCE;
	}

	/** The distinct values of column in table (the timers that have records). */
	public List<String> getTimerIds(StatisticSession session, String table, String column) {
		List<String> ids = new ArrayList<>();
		try (Cursor c = session.db.rawQuery("SELECT DISTINCT " + column + " FROM " + table, null)) {
			while (c.moveToNext()) ids.add(c.getString(0));
		}
		return ids;
	}

	public List<StatisticRecord> getViewerRecords(StatisticSession session, List<String> timerIds) {
		return getRecords(session, TABLE_VIEWER, timerIds, session.readViewerRows);
	}

	public List<StatisticRecord> getLessonRecords(StatisticSession session, List<String> timerIds) {
		return getRecords(session, TABLE_LESSON, timerIds, session.readLessonRows);
	}

	private List<StatisticRecord> getRecords(StatisticSession session, String table, List<String> timerIds, List<Long> readRows) {
		List<StatisticRecord> records = new ArrayList<>();
		if (timerIds.isEmpty()) return records;
		StringBuilder in = new StringBuilder();
		for (int i = 0; i < timerIds.size(); i++) in.append(i == 0 ? "?" : ",?");
		boolean lesson = TABLE_LESSON.equals(table);
		try (Cursor c = session.db.rawQuery("SELECT * FROM " + table + " WHERE timer_id IN (" + in + ") ORDER BY id",
				timerIds.toArray(new String[0]))) {
			while (c.moveToNext()) {
				StatisticRecord r = lesson ? new LessonStatisticRecord() : new StatisticRecord();
				r.timerId = c.getString(c.getColumnIndexOrThrow("timer_id"));
				r.userId = c.getInt(c.getColumnIndexOrThrow("user_id"));
				r.orgId = c.getInt(c.getColumnIndexOrThrow("org_id"));
				r.bookId = c.getInt(c.getColumnIndexOrThrow("book_id"));
				r.typeCode = c.getInt(c.getColumnIndexOrThrow("type_code"));
				r.typeTitle = c.getString(c.getColumnIndexOrThrow("type_title"));
				r.bv = c.getString(c.getColumnIndexOrThrow("bv"));
				r.timeLong = c.getLong(c.getColumnIndexOrThrow("time_long"));
				r.firstAccessTime = c.getLong(c.getColumnIndexOrThrow("first_access_time"));
				r.lastAccessTime = c.getLong(c.getColumnIndexOrThrow("last_access_time"));
				if (lesson) {
					LessonStatisticRecord l = (LessonStatisticRecord) r;
					l.channelType = c.getInt(c.getColumnIndexOrThrow("channel_type"));
					l.channelId = c.getInt(c.getColumnIndexOrThrow("channel_id"));
					l.syncType = c.getInt(c.getColumnIndexOrThrow("sync_type"));
					l.syncChannelId = c.getInt(c.getColumnIndexOrThrow("sync_channel_id"));
				}
				records.add(r);
				long id = c.getLong(c.getColumnIndexOrThrow("id"));
				readRows.add(id);
				readTimeLongs.put(table + ":" + id, r.timeLong);
			}
		}
		return records;
	}

	/** Deletes the rows this session read for its upload. */
	public void deleteUploadedRecords(StatisticSession session) {
		session.db.beginTransaction();
		try {
			for (Long row : session.readViewerRows) deleteUploadedRow(session, TABLE_VIEWER, row);
			for (Long row : session.readLessonRows) deleteUploadedRow(session, TABLE_LESSON, row);
			session.db.setTransactionSuccessful();
		} finally {
			session.db.endTransaction();
		}
		for (Long row : session.readViewerRows) readTimeLongs.remove(TABLE_VIEWER + ":" + row);
		for (Long row : session.readLessonRows) readTimeLongs.remove(TABLE_LESSON + ":" + row);
		session.readViewerRows.clear();
		session.readLessonRows.clear();
	}

	/** Removes the uploaded time from a row; deletes the row when no time was added since it was read. */
	private void deleteUploadedRow(StatisticSession session, String table, Long row) {
		String[] args = new String[]{String.valueOf(row)};
		Long uploaded = readTimeLongs.get(table + ":" + row);
		if (uploaded == null) {
			session.db.delete(table, "id = ?", args);
			return;
		}
		session.db.execSQL("UPDATE " + table + " SET time_long = time_long - ? WHERE id = ?", new Object[]{uploaded, row});
		session.db.delete(table, "id = ? AND time_long = 0", args);
	}

	/**
	 * Adds the time from the timer's last access to now (seconds) to its record; false when the
	 * timer has no record (yet, or since its records were uploaded).
	 */
	public boolean addStudyTime(StatisticSession session, String table, String timerId, long now) {
		try (SQLiteStatement update = session.db.compileStatement("UPDATE " + table
				+ " SET time_long = time_long + (? - last_access_time), last_access_time = ? WHERE timer_id = ?")) {
			update.bindLong(1, now);
			update.bindLong(2, now);
			update.bindString(3, timerId);
			return update.executeUpdateDelete() > 0;
		}
	}

	/** The timer's record counts from now; false when the timer has no record. */
	public boolean restartTimer(StatisticSession session, String table, String timerId, long now) {
		ContentValues values = new ContentValues();
		values.put("last_access_time", now);
		return session.db.update(table, values, "timer_id = ?", new String[]{timerId}) > 0;
	}

	/** Sets the sync channel of a lesson timer's record. */
	public void setSyncChannel(StatisticSession session, String timerId, int syncType, int syncChannelId) {
		ContentValues values = new ContentValues();
		values.put("sync_type", syncType);
		values.put("sync_channel_id", syncChannelId);
		session.db.update(TABLE_LESSON, values, "timer_id = ?", new String[]{timerId});
	}

	/** Stores a new record for its timer (a LessonStatisticRecord into lessonStudy). */
	public void insert(StatisticSession session, StatisticRecord r) {
		ContentValues values = new ContentValues();
		values.put("timer_id", r.timerId);
		values.put("user_id", r.userId);
		values.put("org_id", r.orgId);
		values.put("book_id", r.bookId);
		values.put("type_code", r.typeCode);
		values.put("type_title", r.typeTitle);
		values.put("bv", r.bv);
		values.put("time_long", r.timeLong);
		values.put("first_access_time", r.firstAccessTime);
		values.put("last_access_time", r.lastAccessTime);
		String table = TABLE_VIEWER;
		if (r instanceof LessonStatisticRecord) {
			LessonStatisticRecord l = (LessonStatisticRecord) r;
			values.put("channel_type", l.channelType);
			values.put("channel_id", l.channelId);
			values.put("sync_type", l.syncType);
			values.put("sync_channel_id", l.syncChannelId);
			table = TABLE_LESSON;
		}
		session.db.insert(table, null, values);
	}
}
