/*
 * Builds and migrates the local SQLite database "viewer.db", which holds book records, file and
 * download records, media, links, menus, page music, bookmarks and e-book reading records.
 * SQLiteOpenHelper calls onCreate when the database file does not yet exist, and onCreate runs
 * every create method in turn. It calls onUpgrade when the stored version is below
 * DATABASE_VERSION. Each create method builds one table and then an index on it, using the
 * SQLiteDatabase that the helper passes in. The two e-book table methods are shared by both paths
 * and catch their own SQLException, while the other create methods let errors reach the helper.
 */
package com.bravano.vvportal.database.helper;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ViewerHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "viewer.db";
	/**
	 * Stored in the database file; raising it makes SQLiteOpenHelper call onUpgrade on existing
	 * installs with their old number, while a new install gets onCreate and is stamped with this
	 * value directly.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * A null cursor factory means the default cursors are used; the database itself is opened only
	 * on the first getReadableDatabase or getWritableDatabase call.
	 */
	public ViewerHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds the whole current schema, so a fresh install never passes through onUpgrade, and
		// any table added by an upgrade step must also be created here.
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only an old version of 1 is migrated; going from 1 to 2 adds the two e-book tables, and
		// any other old version falls through with the schema unchanged.
		if(oldVersion == 1) {
			upgradeDBVersion1(db);
		}
	}

	//从版本1升级
	private void upgradeDBVersion1 (SQLiteDatabase db) {
		//添加电子书书签表
		createTableEpubBookmark(db);
		// Both calls swallow SQLException, so if a table already exists the upgrade still finishes
		// and the new version is still recorded.
		createTableBookReadRecord(db);
	}

	private void createTables(SQLiteDatabase db) {
		//书籍信息表
		createTableBookInfo(db);
		//书籍文件信息表
		createTableFileInfo(db);
		//书籍下载信息表
		createTableDownloadInfo(db);
		//书籍媒体信息表
		createTableMediaList(db);
		//书籍链接表
		createTableBookLink(db);
		//书籍链接设置表
		createTableBookLinkSetting(db);
		//书籍目录表
		createTableBookMenu(db);
		//书籍页面音乐设置表
		createTableBookPageBgm(db);
		//书籍书签表
		createTableBookmark(db);
		//电子书书签表
		createTableEpubBookmark(db);
		//电子书阅读记录表
		createTableBookReadRecord(db);
	}
	
	// 书籍页面音乐设置表
	private void createTableBookPageBgm(SQLiteDatabase db) {
		// No column is a key or UNIQUE, so duplicate rows are allowed, and an insert may omit any
		// column and get its DEFAULT.
		String sql = "CREATE TABLE book_page_bgm" + 
				"(" +
					"bgm_id INTEGER DEFAULT 0," +
					"bgm_book_id INTEGER DEFAULT 0," +
					"bgm_media_id INTEGER DEFAULT 0," +
					"bgm_start TEXT DEFAULT ''," +
					"bgm_end TEXT DEFAULT ''," +
					"bgm_book_page INTEGER DEFAULT 0" +
				")";
		db.execSQL(sql);
		
		// SQLite uses an index from its leftmost columns, so this one serves lookups by book id
		// alone, by book and media id, or by all three.
		sql = "CREATE INDEX tbl_book_page_bgm_bbi_bmi_bbp ON book_page_bgm(bgm_book_id,bgm_media_id,bgm_book_page)";
		db.execSQL(sql);
	}
	
	// 书籍目录表
		private void createTableBookMenu(SQLiteDatabase db) {
			String sql = "CREATE TABLE book_menu" + 
					"(" +
						"menu_book_id INTEGER DEFAULT 0," +
						"menu_level INTEGER DEFAULT 0," +
						"menu_page INTEGER DEFAULT 0," +
						"menu_order INTEGER DEFAULT 0," +
						"menu_value TEXT DEFAULT ''" +
					")";
			db.execSQL(sql);
			
			sql = "CREATE INDEX tbl_book_menu_mbi ON book_menu(menu_book_id)";
			db.execSQL(sql);
		}
	
	// 书籍链接设置表
	private void createTableBookLinkSetting(SQLiteDatabase db) {
		String sql = "CREATE TABLE book_link_setting" + 
				"(" +
					"link_book_id INTEGER DEFAULT 0," +
					"link_type INTEGER DEFAULT 0," +
					"link_display INTEGER DEFAULT 0," +
					"link_border_color TEXT DEFAULT '',"+
					"link_fill_color TEXT DEFAULT '',"+
					"link_border_opacity INTEGER DEFAULT 0,"+
					"link_fill_opacity INTEGER DEFAULT 0,"+
					"link_blink INTEGER DEFAULT 0"+
				")";
		db.execSQL(sql);
		
		sql = "CREATE INDEX tbl_book_link_setting_lbi ON book_link_setting(link_book_id)";
		db.execSQL(sql);
	}
	
	// 书籍链接表
	private void createTableBookLink(SQLiteDatabase db) {
		String sql = "CREATE TABLE book_link" + 
				"(" +
					"link_id INTEGER DEFAULT 0," +
					"link_book_id INTEGER DEFAULT 0," +
					"link_page INTEGER DEFAULT 0,"+
					"link_pos_x INTEGER DEFAULT 0,"+
					"link_pos_y INTEGER DEFAULT 0,"+
					"link_pos_w INTEGER DEFAULT 0,"+
					"link_pos_h INTEGER DEFAULT 0,"+
					"link_show_type INTEGER DEFAULT 0,"+
					"link_show_value TEXT DEFAULT '',"+
					"link_event_type INTEGER DEFAULT 0,"+
					"link_event_value TEXT DEFAULT '',"+
					"link_show_font_color TEXT DEFAULT '',"+
					"link_show_font_size INTEGER DEFAULT 0,"+
					"link_event_font_color TEXT DEFAULT '',"+
					"link_event_font_size INTEGER DEFAULT 0,"+
					"link_audio_order INTEGER DEFAULT 0"+
				")";
		db.execSQL(sql);
		
		// The leftmost column is link_book_id, so any query on one book can use the index;
		// link_page only narrows the search when the three columns before it are all matched by
		// equality.
		sql = "CREATE INDEX tbl_book_link_lbi_lst_let_lp ON book_link(link_book_id,link_show_type,link_event_type,link_page)";
		db.execSQL(sql);
	}
	
	// 书籍媒体信息表
	private void createTableMediaList(SQLiteDatabase db) {
		String sql = "CREATE TABLE media_list" + 
				"(" +
					"media_id INTEGER DEFAULT 0 PRIMARY KEY,"+
					"media_type INTEGER DEFAULT 0,"+
					"media_url TEXT DEFAULT '',"+
					"media_file_size INTEGER DEFAULT 0,"+
					"media_book_id INTEGER DEFAULT 0"+
				")";
		db.execSQL(sql);
		
		sql = "CREATE INDEX tbl_media_list_mi_mbi_mt ON media_list(media_id,media_book_id,media_type)";
		db.execSQL(sql);
	}
	
	// 书籍下载信息表
	private void createTableDownloadInfo(SQLiteDatabase db) {
		String sql = "CREATE TABLE download_info" + 
				"(" +
					"download_book_id INTEGER DEFAULT 0," +
					"download_member_id INTEGER DEFAULT 0," +
					"download_media_progress INTEGER DEFAULT 0," +
					"download_pdf_progress INTEGER DEFAULT 0," +
					"download_media_status INTEGER DEFAULT 0," +
					"download_pdf_status INTEGER DEFAULT 0," +
					"download_book_info_status INTEGER DEFAULT 0," +
					"download_update_status INTEGER DEFAULT 0," +
					"download_is_offline INTEGER DEFAULT 0,"+
					"download_time INTEGER DEFAULT 0"+
				")";
		db.execSQL(sql);
		
		// Rows are found by book and member together; nothing in the schema stops two rows for the
		// same pair.
		sql = "CREATE INDEX tbl_download_info_bi_mi ON download_info(download_book_id,download_member_id)";
		db.execSQL(sql);
	}
	
	// 书籍文件信息表
	private void createTableFileInfo(SQLiteDatabase db) {
		String sql = "CREATE TABLE file_info" + 
				"(" +
					"file_book_id INTEGER DEFAULT 0," +
					"file_type INTEGER DEFAULT 0," +
					"file_page_no INTEGER DEFAULT 0,"+
					"file_order_no INTEGER DEFAULT 0,"+
					"file_media_id INTEGER DEFAULT 0,"+
					"file_size INTEGER DEFAULT 0,"+
					"file_url TEXT DEFAULT '',"+
					"file_download_status INTEGER DEFAULT 0"+
				")";
		db.execSQL(sql);
		
		sql = "CREATE INDEX tbl_file_info_fbi_fon_ft_fds ON file_info(file_book_id,file_order_no,file_type,file_download_status)";
		db.execSQL(sql);
	}

	private void createTableBookInfo(SQLiteDatabase db) {
		// book_id is a rowid alias like media_id, so each book has at most one row here.
		String sql = "CREATE TABLE book_info" + 
				"(" +
					"book_id INTEGER DEFAULT 0 PRIMARY KEY," +
					"book_page INTEGER DEFAULT 0," +
					"book_free_page INTEGER DEFAULT 0,"+
					"book_size INTEGER DEFAULT 0,"+
					"book_width INTEGER DEFAULT 0,"+
					"book_height INTEGER DEFAULT 0,"+
					"book_bgm INTEGER DEFAULT 0,"+
					"book_bgm_start TEXT DEFAULT '',"+
					"book_bgm_end TEXT DEFAULT '',"+
					"book_bgm_loop INTEGER DEFAULT 0,"+
					"book_page_bgm_loop INTEGER DEFAULT 0,"+
					"book_display INTEGER DEFAULT 0,"+
					"book_menu_visible INTEGER DEFAULT 0,"+
					"book_font_url TEXT DEFAULT '',"+
					"book_file_url TEXT DEFAULT '',"+
					"book_type INTEGER DEFAULT 0,"+
					"book_update_time INTEGER DEFAULT 0,"+
					"book_big_zip_url TEXT DEFAULT '',"+
					"book_big_pdf_url TEXT DEFAULT '',"+
					"book_first_pdf_url TEXT DEFAULT '',"+
					"book_big_pdf_map_url TEXT DEFAULT '',"+
					"book_big_auth_url TEXT DEFAULT '',"+
					"book_big_auth_map_url TEXT DEFAULT ''"+
				")";
		db.execSQL(sql);
		
		sql = "CREATE INDEX tbl_book_info_bi_bb ON book_info(book_id,book_bgm)";
		db.execSQL(sql);
	}

	// 书签表
	private void createTableBookmark (SQLiteDatabase db) {
		// Book and member ids are NOT NULL, so inserting an explicit null fails, while leaving
		// them out stores 0.
		String sql = "CREATE TABLE bookmark" +
				"(" +
					"bookmark_book_id INTEGER DEFAULT 0 NOT NULL," +
					"bookmark_member_id INTEGER DEFAULT 0 NOT NULL," +
					"bookmark_book_page INTEGER DEFAULT 0"+
				")";
		db.execSQL(sql);

		sql = "CREATE INDEX tbl_bookmark_bi_mi ON bookmark(bookmark_book_id,bookmark_member_id)";
		db.execSQL(sql);
	}

	//电子书书签表
	private void createTableEpubBookmark (SQLiteDatabase db) {
		// One try covers both statements, so if CREATE TABLE fails because the table already
		// exists, the index statement is skipped as well and the caller carries on.
		try {
			String sql = "CREATE TABLE epub_bookmark" +
					"(" +
							"bookmark_book_id INTEGER DEFAULT 0 NOT NULL," +
							"bookmark_member_id INTEGER DEFAULT 0 NOT NULL," +
							"bookmark_section_no INTEGER DEFAULT 0,"+
							"bookmark_percent INTEGER DEFAULT 0,"+
							"bookmark_text TEXT DEFAULT '',"+
							"bookmark_add_time INTEGER DEFAULT 0"+
							")";
			db.execSQL(sql);

			sql = "CREATE INDEX tbl_epub_bookmark_bi_mi ON epub_bookmark(bookmark_book_id,bookmark_member_id)";
			db.execSQL(sql);
		} catch (SQLException e) {
			// The failure is only printed; neither onCreate nor onUpgrade sees an error.
			e.printStackTrace();
		}
	}

	//电子书阅读记录表
	private void createTableBookReadRecord (SQLiteDatabase db) {
		try {
			// read_record_percent is REAL, unlike the INTEGER bookmark_percent in epub_bookmark,
			// so fractional percentages are kept here.
			String sql = "CREATE TABLE epub_read_record" +
					"(" +
							"read_record_book_id INTEGER DEFAULT 0 NOT NULL," +
							"read_record_member_id INTEGER DEFAULT 0 NOT NULL," +
							"read_record_section_no INTEGER DEFAULT 0,"+
							"read_record_percent REAL DEFAULT 0,"+
							"read_record_last_read_time INTEGER DEFAULT 0"+
							")";
			db.execSQL(sql);

			sql = "CREATE INDEX tbl_epub_read_record_bi_mi ON epub_read_record(read_record_book_id,read_record_member_id)";
			db.execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
