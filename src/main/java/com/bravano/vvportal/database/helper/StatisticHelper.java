/*
 * Creates the eleven event tables of statistic.db on first open, using three shared shapes plus
 * two tables spelled out in full. The wake/sleep shape holds a status and a time, and the target
 * shape holds a company, a target, a type and a time. The page-item shape holds company, book,
 * serial number, page number, one caller-named item column and a time. Table and column names are
 * public constants, so that code writing events and code exporting them use the same strings.
 * Every column except id is NOT NULL, so an insert that leaves one out fails.
 */
package com.bravano.vvportal.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens statistic.db, which holds the events StatisticIntentService records until they are
 * written out and uploaded. There is one table per event kind; each row has an autoincrement id
 * (so rows read for an export can be deleted up to the last id read) and the time in seconds.
 */
public class StatisticHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "statistic.db";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade instead of onCreate on an existing file.
	 */
	private static final int DATABASE_VERSION = 1;

	// 表名（也是导出文件里的事件名）
	public static final String TABLE_FIRST_WAKE_SLEEP_APP = "first_wake_sleep_app";
	public static final String TABLE_WAKE_SLEEP_APP = "wake_sleep_app";
	public static final String TABLE_ADD_TO_SHELF = "add_to_shelf";
	public static final String TABLE_BROWSE_DETAIL = "browse_detail";
	public static final String TABLE_OPEN_CLOSE_BOOK = "open_close_book";
	public static final String TABLE_VIEW_PAGE = "view_page";
	public static final String TABLE_CLICK_LINK = "click_link";
	public static final String TABLE_CLICK_AUDIO = "click_audio";
	public static final String TABLE_CLICK_VIDEO = "click_video";
	public static final String TABLE_SHARE = "share";
	public static final String TABLE_BOOKMARK = "bookmark";

	// 列名
	public static final String COLUMN_ID = "id";
	/**
	 * Every table's last column; createTable* and the inline statements all end with it.
	 */
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_WAKE_STATUS = "wake_status";
	public static final String COLUMN_COMPANY_ID = "company_id";
	public static final String COLUMN_TARGET_ID = "target_id";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_BOOK_ID = "book_id";
	public static final String COLUMN_PAGE_NO = "page_no";
	public static final String COLUMN_SERIAL_NO = "serial_no";
	public static final String COLUMN_BUY_STATUS = "buy_status";
	public static final String COLUMN_OPEN_STATUS = "open_status";
	public static final String COLUMN_LINK_ID = "link_id";
	public static final String COLUMN_AUDIO_ID = "audio_id";
	public static final String COLUMN_VIDEO_ID = "video_id";
	public static final String COLUMN_SHARE_ID = "share_id";
	/**
	 * Used by the bookmark table in place of an item id, so a bookmark row stores an action code
	 * where the other page-item tables store an id.
	 */
	public static final String COLUMN_ACTION = "action";

	public StatisticHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The IF NOT EXISTS clauses mean that calling this again on a file that already has the tables
	 * skips them instead of throwing.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 启动/退出（欢迎页）与 启动/退出
		createTableWakeSleep(db, TABLE_FIRST_WAKE_SLEEP_APP);
		// Both wake tables share one shape and differ only by name, for example wake_sleep_app
		// rows (id, wake_status, time).
		createTableWakeSleep(db, TABLE_WAKE_SLEEP_APP);
		// 加入书架 与 浏览详情
		createTableTarget(db, TABLE_ADD_TO_SHELF);
		// Add-to-shelf and browse-detail events share the target shape, so which kind of item
		// target_id refers to is carried in type.
		createTableTarget(db, TABLE_BROWSE_DETAIL);
		// 打开/关闭书籍
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_OPEN_CLOSE_BOOK + " ("
				+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COLUMN_COMPANY_ID + " INTEGER NOT NULL, "
				+ COLUMN_BOOK_ID + " INTEGER NOT NULL, "
				+ COLUMN_PAGE_NO + " INTEGER NOT NULL, "
				+ COLUMN_SERIAL_NO + " INTEGER NOT NULL, "
				+ COLUMN_BUY_STATUS + " INTEGER NOT NULL, "
				+ COLUMN_OPEN_STATUS + " INTEGER NOT NULL, "
				+ COLUMN_TIME + " INTEGER NOT NULL)");
		// 浏览页面
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_VIEW_PAGE + " ("
				+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COLUMN_COMPANY_ID + " INTEGER NOT NULL, "
				+ COLUMN_BOOK_ID + " INTEGER NOT NULL, "
				+ COLUMN_SERIAL_NO + " INTEGER NOT NULL, "
				+ COLUMN_BUY_STATUS + " INTEGER NOT NULL, "
				+ COLUMN_PAGE_NO + " INTEGER NOT NULL, "
				+ COLUMN_TIME + " INTEGER NOT NULL)");
		// 点击链接、音频、视频，分享，书签：同一结构，最后一列各不相同
		createTablePageItem(db, TABLE_CLICK_LINK, COLUMN_LINK_ID);
		// Open_close_book above places page_no before serial_no and adds buy and open status,
		// while view_page keeps the page-item order without the item column.
		createTablePageItem(db, TABLE_CLICK_AUDIO, COLUMN_AUDIO_ID);
		createTablePageItem(db, TABLE_CLICK_VIDEO, COLUMN_VIDEO_ID);
		createTablePageItem(db, TABLE_SHARE, COLUMN_SHARE_ID);
		// Bookmark reuses the page-item shape with action as its item column.
		createTablePageItem(db, TABLE_BOOKMARK, COLUMN_ACTION);
	}

	/**
	 * Version 1 is the only version, so nothing runs here; a schema change needs its statements
	 * added in this method.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the only version so far; there is nothing to upgrade from.
	}

	/**
	 * Rows are (id, wake_status, time); the autoincrement id lets an export delete the rows it has
	 * read up to the last id.
	 */
	private void createTableWakeSleep(SQLiteDatabase db, String table) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " ("
				+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COLUMN_WAKE_STATUS + " INTEGER NOT NULL, "
				+ COLUMN_TIME + " INTEGER NOT NULL)");
	}

	/**
	 * Rows are (id, company_id, target_id, type, time).
	 */
	private void createTableTarget(SQLiteDatabase db, String table) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " ("
				+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COLUMN_COMPANY_ID + " INTEGER NOT NULL, "
				+ COLUMN_TARGET_ID + " INTEGER NOT NULL, "
				+ COLUMN_TYPE + " INTEGER NOT NULL, "
				+ COLUMN_TIME + " INTEGER NOT NULL)");
	}

	/**
	 * ItemColumn is concatenated straight into the SQL, so only the column-name constants above
	 * should be passed.
	 */
	private void createTablePageItem(SQLiteDatabase db, String table, String itemColumn) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " ("
				+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COLUMN_COMPANY_ID + " INTEGER NOT NULL, "
				+ COLUMN_BOOK_ID + " INTEGER NOT NULL, "
				+ COLUMN_SERIAL_NO + " INTEGER NOT NULL, "
				+ COLUMN_PAGE_NO + " INTEGER NOT NULL, "
				+ itemColumn + " INTEGER NOT NULL, "
				+ COLUMN_TIME + " INTEGER NOT NULL)");
	}
}
