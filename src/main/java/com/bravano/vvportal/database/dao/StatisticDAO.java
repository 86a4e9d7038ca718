/*
 * Records app-usage events (wake and sleep, shelf adds, page views, clicks, shares, bookmarks) in
 * SQLite and later reads them back for export. Each insert method fills one table through a shared
 * helper that binds the values as SQL arguments; the target and page-item inserts stamp the row
 * with now() in seconds, while the wake and sleep inserts take the time from the caller. getAll
 * turns a whole table into a StatisticList of JSON records and remembers the highest id it read,
 * and deleteWritten uses that id as the cut-off. The public instance methods are synchronized on
 * the one shared instance, so their SQL never runs concurrently.
 */
package com.bravano.vvportal.database.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.helper.StatisticHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stores statistic events in statistic.db, one table per event kind. The get* methods read every
 * stored event of one kind as JSON records; after FileWorker.writeStatisticFile has written them
 * out it calls deleteWritten, which removes exactly the rows that were read, so no event is sent
 * twice and an event stored in between stays for the next export.
 */
public class StatisticDAO {

	/**
	 * volatile is needed for the double-checked locking in getInstance: without it, another thread
	 * could see a non-null reference before the constructor has finished.
	 */
	private volatile static StatisticDAO instance;

	/**
	 * Created once per instance, so every read and write goes through this one helper.
	 */
	private final StatisticHelper helper;

	private StatisticDAO() {
		// MyApplication.instance is read at this point, so the first getInstance call must come
		// after that field is set.
		helper = new StatisticHelper(MyApplication.instance);
	}

	public static StatisticDAO getInstance() {
		// The unlocked check skips the lock once the instance exists. The second check inside the
		// lock stops two threads that both saw null from each building an instance.
		if (instance == null) {
			synchronized (StatisticDAO.class) {
				if (instance == null) {
					instance = new StatisticDAO();
				}
			}
		}
		return instance;
	}

	/**
	 * The events of one kind read from its table: the records in id order, the kind's name (its
	 * table) and the last row id read.
	 */
	public static class StatisticList extends ArrayList<JSONObject> {

		/**
		 * ArrayList is Serializable, so a subclass declares its own serialVersionUID.
		 */
		private static final long serialVersionUID = 1L;

		public final String eventName;

		/**
		 * Stays -1 when the table had no rows, and deleteWritten then deletes nothing.
		 */
		private long lastId = -1;

		StatisticList(String eventName) {
			this.eventName = eventName;
		}

		public long getLastId() {
			return lastId;
		}
	}

	private static long now() {
		// Integer division truncates milliseconds to whole seconds. For example, 12_345_678 ms
		// gives 12_345.
		return System.currentTimeMillis() / 1000;
	}

	// ---------------------------------------------------------------- insert

	/** wakeStatus: 1 wake, 2 sleep; time in seconds. */
	public synchronized void insertFirstWakeSleepApp(int wakeStatus, long time) {
		insertWakeSleep(StatisticHelper.TABLE_FIRST_WAKE_SLEEP_APP, wakeStatus, time);
	}

	/** wakeStatus: 1 wake, 2 sleep; time in seconds. */
	public synchronized void insertWakeSleepApp(int wakeStatus, long time) {
		insertWakeSleep(StatisticHelper.TABLE_WAKE_SLEEP_APP, wakeStatus, time);
	}

	/**
	 * A table name cannot be bound as a SQL argument, so it is concatenated from a StatisticHelper
	 * constant, while the values are bound. Unlike the other inserts, the time comes from the
	 * caller rather than from now().
	 */
	private void insertWakeSleep(String table, int wakeStatus, long time) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("INSERT INTO " + table + " ("
						+ StatisticHelper.COLUMN_WAKE_STATUS + ", "
						+ StatisticHelper.COLUMN_TIME + ") VALUES (?, ?)",
				new Object[]{wakeStatus, time});
	}

	/** type: 101 for a book, 102 for anything else. */
	public synchronized void insertAddToShelf(int companyId, int targetId, int type) {
		insertTarget(StatisticHelper.TABLE_ADD_TO_SHELF, companyId, targetId, type);
	}

	/** type: 101 for a book, 102 for anything else. */
	public synchronized void insertBrowseDetail(int companyId, int targetId, int type) {
		insertTarget(StatisticHelper.TABLE_BROWSE_DETAIL, companyId, targetId, type);
	}

	/**
	 * Shared by the shelf and browse events; the row is stamped with the current time in seconds.
	 */
	private void insertTarget(String table, int companyId, int targetId, int type) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("INSERT INTO " + table + " ("
						+ StatisticHelper.COLUMN_COMPANY_ID + ", "
						+ StatisticHelper.COLUMN_TARGET_ID + ", "
						+ StatisticHelper.COLUMN_TYPE + ", "
						+ StatisticHelper.COLUMN_TIME + ") VALUES (?, ?, ?, ?)",
				new Object[]{companyId, targetId, type, now()});
	}

	/** buy and open: 1 true, 2 false. */
	public synchronized void insertOpenCloseBook(int comId, int bookId, int pageNo, long serialNo, int buy, int open) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("INSERT INTO " + StatisticHelper.TABLE_OPEN_CLOSE_BOOK + " ("
						+ StatisticHelper.COLUMN_COMPANY_ID + ", "
						+ StatisticHelper.COLUMN_BOOK_ID + ", "
						+ StatisticHelper.COLUMN_PAGE_NO + ", "
						+ StatisticHelper.COLUMN_SERIAL_NO + ", "
						+ StatisticHelper.COLUMN_BUY_STATUS + ", "
						+ StatisticHelper.COLUMN_OPEN_STATUS + ", "
						+ StatisticHelper.COLUMN_TIME + ") VALUES (?, ?, ?, ?, ?, ?, ?)",
				new Object[]{comId, bookId, pageNo, serialNo, buy, open, now()});
	}

	/** buy: 1 true, 2 false. */
	public synchronized void insertViewPage(int comId, int bookId, long serialNo, int buy, int pageNo) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("INSERT INTO " + StatisticHelper.TABLE_VIEW_PAGE + " ("
						+ StatisticHelper.COLUMN_COMPANY_ID + ", "
						+ StatisticHelper.COLUMN_BOOK_ID + ", "
						+ StatisticHelper.COLUMN_SERIAL_NO + ", "
						+ StatisticHelper.COLUMN_BUY_STATUS + ", "
						+ StatisticHelper.COLUMN_PAGE_NO + ", "
						+ StatisticHelper.COLUMN_TIME + ") VALUES (?, ?, ?, ?, ?, ?)",
				new Object[]{comId, bookId, serialNo, buy, pageNo, now()});
	}

	public synchronized void insertClickLink(int comId, int bookId, long serialNo, int pageNo, int linkId) {
		insertPageItem(StatisticHelper.TABLE_CLICK_LINK, StatisticHelper.COLUMN_LINK_ID, comId, bookId, serialNo, pageNo, linkId);
	}

	public synchronized void insertClickAudio(int comId, int bookId, long serialNo, int pageNo, int audioId) {
		insertPageItem(StatisticHelper.TABLE_CLICK_AUDIO, StatisticHelper.COLUMN_AUDIO_ID, comId, bookId, serialNo, pageNo, audioId);
	}

	public synchronized void insertClickVideo(int comId, int bookId, long serialNo, int pageNo, int videoId) {
		insertPageItem(StatisticHelper.TABLE_CLICK_VIDEO, StatisticHelper.COLUMN_VIDEO_ID, comId, bookId, serialNo, pageNo, videoId);
	}

	public synchronized void insertShare(int comId, int bookId, long serialNo, int pageNo, int shareId) {
		insertPageItem(StatisticHelper.TABLE_SHARE, StatisticHelper.COLUMN_SHARE_ID, comId, bookId, serialNo, pageNo, shareId);
	}

	/** action: 1 bookmark removed, 2 bookmark added. */
	public synchronized void insertBookmark(int comId, int bookId, long serialNo, int pageNo, int action) {
		insertPageItem(StatisticHelper.TABLE_BOOKMARK, StatisticHelper.COLUMN_ACTION, comId, bookId, serialNo, pageNo, action);
	}

	/**
	 * Shared by the link, audio, video, share and bookmark events. itemColumn names the column
	 * that receives itemValue, so one insert shape serves five tables.
	 */
	private void insertPageItem(String table, String itemColumn, int comId, int bookId, long serialNo, int pageNo, int itemValue) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("INSERT INTO " + table + " ("
						+ StatisticHelper.COLUMN_COMPANY_ID + ", "
						+ StatisticHelper.COLUMN_BOOK_ID + ", "
						+ StatisticHelper.COLUMN_SERIAL_NO + ", "
						+ StatisticHelper.COLUMN_PAGE_NO + ", "
						+ itemColumn + ", "
						+ StatisticHelper.COLUMN_TIME + ") VALUES (?, ?, ?, ?, ?, ?)",
				new Object[]{comId, bookId, serialNo, pageNo, itemValue, now()});
	}

	// ---------------------------------------------------------------- get

	public synchronized StatisticList getFirstWakeSleepApp() throws JSONException {
		return getAll(StatisticHelper.TABLE_FIRST_WAKE_SLEEP_APP);
	}

	public synchronized StatisticList getWakeSleepApp() throws JSONException {
		return getAll(StatisticHelper.TABLE_WAKE_SLEEP_APP);
	}

	public synchronized StatisticList getAddToShelf() throws JSONException {
		return getAll(StatisticHelper.TABLE_ADD_TO_SHELF);
	}

	public synchronized StatisticList getBrowseDetail() throws JSONException {
		return getAll(StatisticHelper.TABLE_BROWSE_DETAIL);
	}

	public synchronized StatisticList getOpenCloseBook() throws JSONException {
		return getAll(StatisticHelper.TABLE_OPEN_CLOSE_BOOK);
	}

	public synchronized StatisticList getViewPage() throws JSONException {
		return getAll(StatisticHelper.TABLE_VIEW_PAGE);
	}

	public synchronized StatisticList getClickLink() throws JSONException {
		return getAll(StatisticHelper.TABLE_CLICK_LINK);
	}

	public synchronized StatisticList getClickAudio() throws JSONException {
		return getAll(StatisticHelper.TABLE_CLICK_AUDIO);
	}

	public synchronized StatisticList getClickVideo() throws JSONException {
		return getAll(StatisticHelper.TABLE_CLICK_VIDEO);
	}

	public synchronized StatisticList getShare() throws JSONException {
		return getAll(StatisticHelper.TABLE_SHARE);
	}

	public synchronized StatisticList getBookmark() throws JSONException {
		return getAll(StatisticHelper.TABLE_BOOKMARK);
	}

	/**
	 * Every row of the table in id order, one JSON object per row with a member per column
	 * except the id (all columns are integers).
	 */
	private StatisticList getAll(String table) throws JSONException {
		// The table name doubles as the list's eventName, which deleteWritten later uses as the
		// table to delete from.
		StatisticList list = new StatisticList(table);
		SQLiteDatabase db = helper.getReadableDatabase();
		// Ordering by id makes the last row read the one with the highest id, which lastId relies
		// on.
		Cursor cursor = db.rawQuery("SELECT * FROM " + table + " ORDER BY " + StatisticHelper.COLUMN_ID, null);
		try {
			String[] columns = cursor.getColumnNames();
			// Throws IllegalArgumentException if the table has no id column, before any row is
			// read.
			int idIndex = cursor.getColumnIndexOrThrow(StatisticHelper.COLUMN_ID);
			while (cursor.moveToNext()) {
				JSONObject record = new JSONObject();
				for (int i = 0; i < columns.length; i++) {
					if (i != idIndex) {
						// Every column other than the id is read as a long, so each record holds
						// numbers only.
						record.put(columns[i], cursor.getLong(i));
					}
				}
				list.add(record);
				// Overwritten on each row; after the loop it holds the id of the last and highest
				// row.
				list.lastId = cursor.getLong(idIndex);
			}
		} finally {
			// Runs even when building a record throws, so the cursor is never left open.
			cursor.close();
		}
		return list;
	}

	// ---------------------------------------------------------------- delete

	/** Deletes the rows the list was read from (its table's rows up to its last id). */
	public synchronized void deleteWritten(StatisticList list) {
		// A null list, or one read from an empty table, leaves the table untouched.
		if (list == null || list.lastId < 0) return;
		SQLiteDatabase db = helper.getWritableDatabase();
		// Rows with ids up to lastId are the ones getAll returned. Rows inserted after the read
		// got higher ids and remain for the next export.
		db.execSQL("DELETE FROM " + list.eventName + " WHERE " + StatisticHelper.COLUMN_ID + " <= ?",
				new Object[]{list.lastId});
	}
}
