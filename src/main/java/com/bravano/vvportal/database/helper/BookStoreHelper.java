/*
 * Creates the schema of bookstore.db the first time the file is opened, with five tables. The book
 * table is keyed by book_id and the series table by series_id, and a series keeps its books as one
 * text column, series_book_id_str. Channel rows belong to a page type and are ordered by
 * channel_order. Channel_series rows attach ordered series ids to a page type and channel order.
 * The coll table's UNIQUE constraint allows one row per member, item id and item type, so a second
 * insert of the same triple fails unless the insert resolves the conflict.
 */
package com.bravano.vvportal.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens bookstore.db: the books the app knows (from the store and shelf lists, with the member's
 * reading place), the book-set pages' channels and series, and the members' collections.
 */
public class BookStoreHelper extends SQLiteOpenHelper {

	/**
	 * SQLiteOpenHelper resolves this bare name to the file in the app's own database directory.
	 */
	private static final String DATABASE_NAME = "bookstore.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on an existing file instead of onCreate,
	 * so any schema change must also be applied in onUpgrade.
	 */
	private static final int DATABASE_VERSION = 1;

	public BookStoreHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when bookstore.db does not exist yet, which is why the statements need no IF NOT
	 * EXISTS.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 书籍表
		db.execSQL("CREATE TABLE book" +
				"(" +
					"book_id INTEGER DEFAULT 0 PRIMARY KEY," +
					"book_company_id INTEGER DEFAULT 0," +
					"book_company_identifier TEXT DEFAULT ''," +
					"book_identifier TEXT DEFAULT ''," +
					"book_name TEXT DEFAULT ''," +
					"book_intro TEXT DEFAULT ''," +
					"book_author TEXT DEFAULT ''," +
					"book_cover TEXT DEFAULT ''," +
					"book_type INTEGER DEFAULT 0," +
					"book_charge INTEGER DEFAULT 0," +
					"book_payed INTEGER DEFAULT 0," +
					"book_trial_page INTEGER DEFAULT 0," +
					"book_last_page_no INTEGER DEFAULT 0," +
					"book_read_time INTEGER DEFAULT 0," +
					"book_price REAL DEFAULT 0," +
					"book_ori_price REAL DEFAULT 0" +
				")");
		// 书系表
		db.execSQL("CREATE TABLE series" +
				"(" +
					"series_id INTEGER DEFAULT 0 PRIMARY KEY," +
					"series_name TEXT DEFAULT ''," +
					"series_company_id INTEGER DEFAULT 0," +
					"series_company_identifier TEXT DEFAULT ''," +
					"series_identifier TEXT DEFAULT ''," +
					"series_cover TEXT DEFAULT ''," +
					"series_thumb TEXT DEFAULT ''," +
					"series_book_id_str TEXT DEFAULT ''" +
				")");
		// 书架页频道表
		db.execSQL("CREATE TABLE channel" +
				"(" +
					"channel_page_type INTEGER DEFAULT 0," +
					"channel_order INTEGER DEFAULT 0," +
					"channel_name TEXT DEFAULT ''," +
					"channel_type INTEGER DEFAULT 0," +
					"channel_show_in_client INTEGER DEFAULT 0," +
					"channel_page_line_count INTEGER DEFAULT 0" +
				")");
		// Channel has no primary key; this index serves reading all channels of one page type, for
		// example every channel of page type 1.
		db.execSQL("CREATE INDEX tbl_channel_cpt ON channel(channel_page_type)");
		// 频道书系表
		db.execSQL("CREATE TABLE channel_series" +
				"(" +
					"cs_page_type INTEGER DEFAULT 0," +
					"cs_channel_order INTEGER DEFAULT 0," +
					"cs_series_order INTEGER DEFAULT 0," +
					"cs_series_id INTEGER DEFAULT 0" +
				")");
		// The two indexed columns match a channel row's channel_page_type and channel_order, so a
		// channel's series can be read by that pair and sorted by cs_series_order.
		db.execSQL("CREATE INDEX tbl_channel_series_cpt ON channel_series(cs_page_type,cs_channel_order)");
		// 收藏表
		db.execSQL("CREATE TABLE coll" +
				"(" +
					"coll_member_id INTEGER DEFAULT 0," +
					"coll_item_id INTEGER DEFAULT 0," +
					"coll_item_type INTEGER DEFAULT 0," +
					"coll_company_id INTEGER DEFAULT 0," +
					"coll_company_identifier TEXT DEFAULT ''," +
					"coll_identifier TEXT DEFAULT ''," +
					"coll_add_time INTEGER DEFAULT 0," +
					"UNIQUE(coll_member_id,coll_item_id,coll_item_type)" +
				")");
	}

	/**
	 * Version 1 ends here; a later version needs its ALTER or CREATE statements added in this
	 * method.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// version 1 is the only version so far
	}
}
