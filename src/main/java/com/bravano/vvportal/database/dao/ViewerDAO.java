/*
 * Stores and retrieves the reader's data in viewer.db: per-member download state, the per-file
 * download tasks of each book, the links, media, menus and background music of PDF books, and
 * bookmarks and EPUB reading positions. Each public method wraps its SQL in a Work lambda and runs
 * it through work or transaction on the shared DatabaseConnectionTool. Download state sits in
 * download_info (one row per book and member) and file_info (one row per file task).
 * insertDownloadQuest builds file_info from book_info, media_list, book_link and book_page_bgm, so
 * those tables must be filled before it runs. The download loop then walks the tasks with
 * getNextUndownloadedFile and changeFileDownloadStatus.
 */
package com.bravano.vvportal.database.dao;

import static com.bravano.vvportal.database.tool.DatabaseConnectionTool.args;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.database.tool.DatabaseConnectionTool.Work;
import com.bravano.vvportal.download.DownloadConst;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.viewer.epubviewer.entity.EpubBookmarkData;
import com.bravano.vvportal.viewer.pdfviewer.entity.BookMenu;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.BookInfo;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.BookLink;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.BookMedia;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.DownloadInfo;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.FileInfo;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.PageBGM;
import com.bravano.vvportal.viewer.pdfviewer.mediacontroll.entity.LinkSetting;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Reads and writes viewer.db (schema: ViewerHelper): book info, download status and file tasks,
 * the media data of PDF books, and the members' bookmarks and EPUB reading records. Every call
 * takes a database user from DatabaseConnectionTool and gives it back, and turns database errors
 * into SQLException.
 */
public class ViewerDAO {

	/**
	 * volatile is needed for the double-checked locking in getInstance, so no thread can see a
	 * half-built instance.
	 */
	private volatile static ViewerDAO instance;

	private ViewerDAO() {
	}

	public static ViewerDAO getInstance() {
		if (instance == null) {
			synchronized (ViewerDAO.class) {
				if (instance == null) {
					instance = new ViewerDAO();
				}
			}
		}
		return instance;
	}

	/**
	 * Single statements go through here. The Work's return value is passed back, so update lambdas
	 * return row counts that void callers simply drop.
	 */
	private <T> T work(Work<T> w) throws SQLException {
		return DatabaseConnectionTool.getInstance().work(true, w);
	}

	/**
	 * Used where a method runs several statements that belong together: a read followed by an
	 * insert or update, a delete followed by an insert, or a loop of inserts.
	 */
	private <T> T transaction(Work<T> w) throws SQLException {
		return DatabaseConnectionTool.getInstance().transaction(true, w);
	}

	// ---------------------------------------------------------------- download status

	/** At start nothing downloads: downloading (1) and waiting (4) books become stopped (2). */
	public void changeAllDownloadingBookToStop() throws SQLException {
		// Only download_pdf_status is tested, but both status columns are set to stopped for each
		// matching row.
		work(db -> {
			ContentValues cv = new ContentValues();
			cv.put("download_pdf_status", DownloadConst.BOOK_DOWNLOAD_STOP);
			cv.put("download_media_status", DownloadConst.BOOK_DOWNLOAD_STOP);
			return db.update("download_info", cv, "download_pdf_status=? OR download_pdf_status=?",
					args(DownloadConst.BOOK_DOWNLOAD_START, DownloadConst.BOOK_DOWNLOAD_WAIT));
		});
	}

	/**
	 * The member's download row of a book, created when there is none. The identifiers the requests
	 * need come from the book in bookstore.db. An offline request marks the row offline.
	 */
	public DownloadInfo getDownloadInfoWithNullCheck(final int bookId, final int bookType, final int memberId,
													 final boolean offline, final boolean openFlag) throws SQLException {
		// The lookup and the following update or insert run inside one transaction, so the row is
		// read and created or marked as one unit.
		DownloadInfo info = transaction(db -> {
			DownloadInfo di = new DownloadInfo();
			di.bookId = bookId;
			di.bookType = bookType;
			di.memberId = memberId;
			di.openFlag = openFlag;
			Cursor c = db.rawQuery("SELECT download_book_info_status,download_update_status,download_pdf_status," +
							"download_pdf_progress,download_time,download_is_offline FROM download_info " +
							"WHERE download_book_id=? AND download_member_id=?", args(bookId, memberId));
			try {
				if (c.moveToFirst()) {
					di.bookInfoStatus = c.getInt(0);
					di.updateStatus = c.getInt(1);
					di.pdfStatus = c.getInt(2);
					di.pdfProgress = c.getInt(3);
					di.downloadTime = c.getLong(4);
					// The offline flag is sticky. With offline=false and a stored 1 the result is
					// still offline, and only changeBookOfflineStatus clears it.
					di.isOffline = offline || c.getInt(5) == 1;
					// Writes only when the flag actually changes, that is, when the request is
					// offline and the stored value is not 1.
					if (offline && c.getInt(5) != 1) {
						ContentValues cv = new ContentValues();
						cv.put("download_is_offline", 1);
						db.update("download_info", cv, "download_book_id=? AND download_member_id=?", args(bookId, memberId));
					}
				} else {
					// No row exists yet for this member, so one is created below.
					di.isOffline = offline;
					// Book info is per book: a second member reuses what the first fetched.
					Cursor other = db.rawQuery("SELECT download_book_info_status,download_time FROM download_info " +
							"WHERE download_book_id=? LIMIT 1", args(bookId));
					try {
						// When no member has a row for the book yet, bookInfoStatus and
						// downloadTime keep the new object's initial values and are stored as they
						// are.
						if (other.moveToFirst()) {
							di.bookInfoStatus = other.getInt(0);
							di.downloadTime = other.getLong(1);
						}
					} finally {
						other.close();
					}
					ContentValues cv = new ContentValues();
					cv.put("download_book_id", bookId);
					cv.put("download_member_id", memberId);
					cv.put("download_book_info_status", di.bookInfoStatus);
					cv.put("download_time", di.downloadTime);
					cv.put("download_is_offline", offline ? 1 : 0);
					// insertOrThrow throws instead of returning -1, so a failed insert does not
					// pass unnoticed.
					db.insertOrThrow("download_info", null, cv);
				}
			} finally {
				c.close();
			}
			return di;
		});
		// This lookup runs after the transaction has returned. When bookstore.db has no such book,
		// the three identifier fields are left as they were.
		Book book = BookStoreAndSetDAO.getInstance().findBook(bookId);
		if (book != null) {
			info.bookIdentifier = book.identifier;
			info.bookCompanyId = book.companyId;
			info.bookCompanyIdentifier = book.companyIdentifier;
		}
		return info;
	}

	/** Book info is per book, so the statuses change for every member's row of it. */
	public void changeUpdateStatus(final int bookId, final int updateStatus, final int bookInfoStatus) throws SQLException {
		// Filters on the book only, so the change reaches every member's row of that book.
		work(db -> {
			ContentValues cv = new ContentValues();
			cv.put("download_update_status", updateStatus);
			cv.put("download_book_info_status", bookInfoStatus);
			return db.update("download_info", cv, "download_book_id=?", args(bookId));
		});
	}

	/**
	 * After book info was stored: the files now match the server's update time, no update is
	 * pending and the info counts as fetched.
	 */
	public BookInfo setBookDownloadTime(final int bookId) throws SQLException {
		// Read first, so download_time is taken from the stored update time. A missing row throws
		// before anything is written.
		final BookInfo bookInfo = getBookInfoById(bookId);
		if (bookInfo == null) throw new SQLException("no book info for book " + bookId);
		work(db -> {
			ContentValues cv = new ContentValues();
			cv.put("download_time", bookInfo.bookUpdateTime);
			cv.put("download_update_status", DownloadConst.BOOK_UPDATE_STATUS_NOT_NEED_UPDATE);
			cv.put("download_book_info_status", DownloadConst.BOOK_INFO_STATUS_HAS_GET_INFO);
			return db.update("download_info", cv, "download_book_id=?", args(bookId));
		});
		return bookInfo;
	}

	/**
	 * The PDF and media statuses are always set together to the same value.
	 */
	public void changeBookDownloadStatus(final int bookId, final int memberId, final int status) throws SQLException {
		work(db -> {
			ContentValues cv = new ContentValues();
			cv.put("download_pdf_status", status);
			cv.put("download_media_status", status);
			return db.update("download_info", cv, "download_book_id=? AND download_member_id=?", args(bookId, memberId));
		});
	}

	/** A stopped book is no longer kept downloading for offline reading. */
	public void changeBookOfflineStatus(final int bookId, final int memberId) throws SQLException {
		work(db -> {
			ContentValues cv = new ContentValues();
			cv.put("download_is_offline", 0);
			return db.update("download_info", cv, "download_book_id=? AND download_member_id=?", args(bookId, memberId));
		});
	}

	/**
	 * Like the status, one progress value is written to both the PDF and media columns.
	 */
	public void changeBookDownloadProgress(final int bookId, final int memberId, final int progress) throws SQLException {
		work(db -> {
			ContentValues cv = new ContentValues();
			cv.put("download_pdf_progress", progress);
			cv.put("download_media_progress", progress);
			return db.update("download_info", cv, "download_book_id=? AND download_member_id=?", args(bookId, memberId));
		});
	}

	// ---------------------------------------------------------------- book info

	public BookInfo getBookInfoById(final int bookId) throws SQLException {
		return work(db -> {
			Cursor c = db.rawQuery("SELECT book_id,book_page,book_free_page,book_size,book_width,book_height,book_bgm," +
					"book_bgm_start,book_bgm_end,book_bgm_loop,book_page_bgm_loop,book_display,book_menu_visible," +
					"book_font_url,book_file_url,book_type,book_update_time,book_big_zip_url,book_big_pdf_url," +
					"book_first_pdf_url,book_big_pdf_map_url,book_big_auth_url,book_big_auth_map_url " +
					"FROM book_info WHERE book_id=?", args(bookId));
			try {
				// Returns null when the book has no row; setBookDownloadTime turns that null into
				// an SQLException.
				if (!c.moveToFirst()) return null;
				// The cursor indices follow the SELECT list, and the BookInfo constructor
				// arguments must stay in that same order.
				return new BookInfo(c.getInt(0), c.getInt(1), c.getInt(2), c.getLong(3), c.getInt(4), c.getInt(5),
						c.getInt(6), c.getString(7), c.getString(8), c.getInt(9), c.getInt(10), c.getInt(11),
						c.getInt(12), c.getString(13), c.getString(14), c.getInt(15), c.getLong(16), c.getString(17),
						c.getString(18), c.getString(19), c.getString(20), c.getString(21), c.getString(22));
			} finally {
				c.close();
			}
		});
	}

	/** Replaces the book's row with what the server sent. */
	public void resetBookInfo(final BookInfo bi) throws SQLException {
		work(db -> {
			ContentValues cv = new ContentValues();
			cv.put("book_id", bi.bookId);
			cv.put("book_page", bi.bookPage);
			cv.put("book_free_page", bi.bookFreePage);
			cv.put("book_size", bi.bookSize);
			cv.put("book_width", bi.bookWidth);
			cv.put("book_height", bi.bookHeight);
			cv.put("book_bgm", bi.bookBgm);
			cv.put("book_bgm_start", bi.bookBgmStart);
			cv.put("book_bgm_end", bi.bookBgmEnd);
			cv.put("book_bgm_loop", bi.bookBgmLoop);
			cv.put("book_page_bgm_loop", bi.bookPageBgmLoop);
			cv.put("book_display", bi.bookDisplay);
			cv.put("book_menu_visible", bi.bookMenuVisible);
			cv.put("book_font_url", bi.bookFontUrl);
			cv.put("book_file_url", bi.bookFileUrl);
			cv.put("book_type", bi.bookType);
			cv.put("book_update_time", bi.bookUpdateTime);
			cv.put("book_big_zip_url", bi.bookBigZipUrl);
			cv.put("book_big_pdf_url", bi.bookBigPdfUrl);
			cv.put("book_first_pdf_url", bi.bookFirstPdfUrl);
			cv.put("book_big_pdf_map_url", bi.bookBigPdfMapUrl);
			cv.put("book_big_auth_url", bi.bookBigAuthUrl);
			cv.put("book_big_auth_map_url", bi.bookBigAuthMapUrl);
			// CONFLICT_REPLACE removes any row the new one conflicts with, instead of failing, so
			// calling this again for a book overwrites its info.
			return db.insertWithOnConflict("book_info", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		});
	}

	// ---------------------------------------------------------------- file tasks

	/**
	 * Builds the book's download tasks afresh (after its info was fetched or updated), every file
	 * not yet downloaded. EPUB: the auth file and the EPUB file. PDF: the first-page zip, the keya
	 * zip (page maps and search texts), the font, then per page its PDF, its rendering and the media
	 * its links and background music use; a media file is fetched once, with the first page using it.
	 */
	public void insertDownloadQuest(final DownloadInfo downloadInfo, final BookInfo bi) throws SQLException {
		transaction(db -> {
			int bookId = bi.bookId;
			// Old tasks are dropped first. After a rebuild, every task starts again at
			// FILE_DOWNLOAD_NO, including files that were fetched before.
			db.delete("file_info", "file_book_id=?", args(bookId));
			// Book type 1 takes the EPUB branch: at most two tasks, and none of the page or media
			// work below.
			if (downloadInfo.bookType == 1) {
				if (hasFileName(bi.bookBigZipUrl))
					insertFile(db, new FileInfo(bookId, DownloadConst.FILE_TYPE_EPUB_AUTH, 0, DownloadConst.FILE_ORDER_EPUB_AUTH, 0, 0, bi.bookBigZipUrl, DownloadConst.FILE_DOWNLOAD_NO));
				// The EPUB file task is added without the file-name check that guards the auth
				// task.
				insertFile(db, new FileInfo(bookId, DownloadConst.FILE_TYPE_EPUB_FILE, 0, DownloadConst.FILE_ORDER_EPUB_FILE, 0, bi.bookSize, bi.bookBigPdfUrl, DownloadConst.FILE_DOWNLOAD_NO));
				return null;
			}
			if (hasFileName(bi.bookFirstPdfUrl))
				insertFile(db, new FileInfo(bookId, DownloadConst.FILE_TYPE_FIRST_ZIP, 1, DownloadConst.FILE_ORDER_FIRST_ZIP, 0, 0, bi.bookFirstPdfUrl, DownloadConst.FILE_DOWNLOAD_NO));
			if (hasFileName(bi.bookBigZipUrl))
				insertFile(db, new FileInfo(bookId, DownloadConst.FILE_TYPE_BIG_ZIP, 0, DownloadConst.FILE_ORDER_BIG_ZIP_MAP, 0, 0, bi.bookBigZipUrl, DownloadConst.FILE_DOWNLOAD_NO));
			if (hasFileName(bi.bookFontUrl))
				insertFile(db, new FileInfo(bookId, DownloadConst.FILE_TYPE_FONT, 0, DownloadConst.FILE_ORDER_FONT, 0, 0, bi.bookFontUrl, DownloadConst.FILE_DOWNLOAD_NO));

			// Every page task shares one URL. If the auth URL names a file, bookFileUrl "a/b" and
			// bookBigAuthUrl "x.pdf" give "a/b/x.pdf"; otherwise bookBigPdfUrl is used.
			String pageFileUrl = hasFileName(bi.bookBigAuthUrl) ? bi.bookFileUrl + "/" + bi.bookBigAuthUrl : bi.bookBigPdfUrl;
			// Built before the media rows are read, so each media file can be attached to exactly
			// one page.
			LinkedHashMap<Integer, Integer> mediaFirstPage = mediaPages(db, bi);
			SparseArray<ArrayList<BookMedia>> mediaByPage = new SparseArray<>();
			Cursor c = db.rawQuery("SELECT media_id,media_type,media_url,media_file_size,media_book_id FROM media_list WHERE media_book_id=?", args(bookId));
			try {
				while (c.moveToNext()) {
					Integer page = mediaFirstPage.get(c.getInt(0));
					// A media row that no link or background music refers to gets no task.
					if (page == null) continue;
					ArrayList<BookMedia> list = mediaByPage.get(page);
					if (list == null) {
						list = new ArrayList<>();
						mediaByPage.put(page, list);
					}
					list.add(new BookMedia(c.getInt(0), c.getInt(1), c.getString(2), c.getLong(3), c.getInt(4)));
				}
			} finally {
				c.close();
			}

			// Runs for pages 1 to bookPage, so a page count of 0 or less adds no page tasks.
			for (int page = 1; page <= bi.bookPage; page++) {
				// For example, page 3 has base 30. Its rendering task gets 30 plus
				// FILE_ORDER_BIG_PDF_PARSE_PLUS_VALUE, and its media add their own plus values to
				// 30.
				int base = pageOrder(page);
				insertFile(db, new FileInfo(bookId, DownloadConst.FILE_TYPE_SINGLE_PDF, page, base, 0, 0, pageFileUrl, DownloadConst.FILE_DOWNLOAD_NO));
				insertFile(db, new FileInfo(bookId, DownloadConst.FILE_TYPE_BIG_PDF_PARSE, page, base + DownloadConst.FILE_ORDER_BIG_PDF_PARSE_PLUS_VALUE, 0, 0, pageFileUrl, DownloadConst.FILE_DOWNLOAD_NO));
				ArrayList<BookMedia> medias = mediaByPage.get(page);
				if (medias == null) continue;
				for (BookMedia m : medias) {
					// Media types other than these four add no task.
					switch (m.mediaType) {
						case DownloadConst.MEDIA_TYPE_AUDIO:
							insertFile(db, new FileInfo(bookId, DownloadConst.FILE_TYPE_AUDIO, page, base + DownloadConst.FILE_ORDER_AUDIO_PLUS_VALUE, m.mediaId, m.mediaFileSize, m.mediaUrl, DownloadConst.FILE_DOWNLOAD_NO));
							break;
						case DownloadConst.MEDIA_TYPE_VIDEO:
							// A video gets two tasks: a preview picture (URL plus
							// VIDEO_IMG_FILE_SUFFIX, size 0) and the film. On page 1 the picture
							// uses its own order constant instead of the page base.
							insertFile(db, new FileInfo(bookId, DownloadConst.FILE_TYPE_VIDEO_IMAGE, page, page == 1 ? DownloadConst.FILE_ORDER_FIRST_PAGE_VIDEO_IMAGE : base, m.mediaId, 0, m.mediaUrl + DownloadConst.VIDEO_IMG_FILE_SUFFIX, DownloadConst.FILE_DOWNLOAD_NO));
							insertFile(db, new FileInfo(bookId, DownloadConst.FILE_TYPE_VIDEO, page, base + DownloadConst.FILE_ORDER_VIDEO_PLUS_VALUE, m.mediaId, m.mediaFileSize, m.mediaUrl, DownloadConst.FILE_DOWNLOAD_NO));
							break;
						case DownloadConst.MEDIA_TYPE_IMAGE:
							insertFile(db, new FileInfo(bookId, DownloadConst.FILE_TYPE_IMAGE, page, page == 1 ? DownloadConst.FILE_ORDER_FIRST_PAGE_IMAGE : base, m.mediaId, m.mediaFileSize, m.mediaUrl, DownloadConst.FILE_DOWNLOAD_NO));
							break;
						case DownloadConst.MEDIA_TYPE_TEXT:
							insertFile(db, new FileInfo(bookId, DownloadConst.FILE_TYPE_TEXT, page, page == 1 ? DownloadConst.FILE_ORDER_FIRST_PAGE_TEXT : base, m.mediaId, m.mediaFileSize, m.mediaUrl, DownloadConst.FILE_DOWNLOAD_NO));
							break;
					}
				}
			}
			return null;
		});
	}

	/** Page p's tasks are ordered from p * 10 on. */
	public static int pageOrder(int page) {
		// Page 3 gives 30 and page 12 gives 120.
		return page * 10;
	}

	/** A url whose file name part is empty ("files/c/pdf/b/") names no file. */
	private static boolean hasFileName(String url) {
		// Null, empty and "files/c/pdf/b/" give false, while "files/c/pdf/b/x.zip" gives true.
		return !TextUtils.isEmpty(url) && !url.endsWith("/");
	}

	/**
	 * Media id -> the first page that uses it: media links (event type 2, "id_start_end|..."), page
	 * background music and the whole-book background music (from its start page).
	 */
	private LinkedHashMap<Integer, Integer> mediaPages(SQLiteDatabase db, BookInfo bi) {
		LinkedHashMap<Integer, Integer> result = new LinkedHashMap<>();
		// An event value such as "12_0_5|13" yields media ids 12 and 13: the items are split on
		// '|', and the part before the first '_' is taken.
		Cursor c = db.rawQuery("SELECT link_page,link_event_value FROM book_link WHERE link_book_id=? AND link_event_type=2 ORDER BY link_page", args(bi.bookId));
		try {
			while (c.moveToNext()) {
				String value = c.getString(1);
				if (TextUtils.isEmpty(value)) continue;
				for (String item : value.split("\\|")) {
					String id = item.split("_")[0];
					try {
						// A non-numeric id part, for example "abc_0_5", throws
						// NumberFormatException and is skipped.
						putFirstPage(result, Integer.parseInt(id.trim()), c.getInt(0));
					} catch (NumberFormatException ignored) {
						// a link without a media id downloads nothing
					}
				}
			}
		} finally {
			c.close();
		}
		// a video or picture link names its media in its event value, a link shown as a picture in its show value
		c = db.rawQuery("SELECT link_page,link_event_type,link_event_value,link_show_type,link_show_value FROM book_link " +
				"WHERE link_book_id=? AND (link_event_type IN (5,6) OR link_show_type=3) ORDER BY link_page", args(bi.bookId));
		try {
			while (c.moveToNext()) {
				// Each row can name two candidate ids: the event value when the event type is 5 or
				// 6, and the show value when the show type is 3. Either may be absent.
				String[] ids = {c.getInt(1) == 5 || c.getInt(1) == 6 ? c.getString(2) : null, c.getInt(3) == 3 ? c.getString(4) : null};
				for (String id : ids) {
					try {
						if (!TextUtils.isEmpty(id)) putFirstPage(result, Integer.parseInt(id.trim()), c.getInt(0));
					} catch (NumberFormatException ignored) {
						// not a media id
					}
				}
			}
		} finally {
			c.close();
		}
		c = db.rawQuery("SELECT bgm_media_id,bgm_book_page,bgm_start FROM book_page_bgm WHERE bgm_book_id=?", args(bi.bookId));
		try {
			while (c.moveToNext()) {
				// A positive bgm_book_page wins. Otherwise bgm_start gives the page, so page 0
				// with start "4" maps to page 4.
				int page = c.getInt(1) > 0 ? c.getInt(1) : parsePage(c.getString(2));
				putFirstPage(result, c.getInt(0), page);
			}
		} finally {
			c.close();
		}
		// Book-wide music counts only when its media id is above 0, and it is placed at the page
		// its start value parses to.
		if (bi.bookBgm > 0) {
			putFirstPage(result, bi.bookBgm, parsePage(bi.bookBgmStart));
		}
		return result;
	}

	private static int parsePage(String page) {
		try {
			// "0" and "-3" both give 1. A null or non-numeric value throws, is caught, and also
			// gives 1.
			return Math.max(1, Integer.parseInt(page.trim()));
		} catch (Exception e) {
			return 1;
		}
	}

	private static void putFirstPage(LinkedHashMap<Integer, Integer> map, int mediaId, int page) {
		Integer old = map.get(mediaId);
		// Keeps the lowest page seen and clamps it to at least 1. With 5 stored, page 3 replaces
		// it; page 0 is stored as 1.
		if (old == null || page < old) map.put(mediaId, Math.max(page, 1));
	}

	private static void insertFile(SQLiteDatabase db, FileInfo f) {
		ContentValues cv = new ContentValues();
		cv.put("file_book_id", f.fileBookId);
		cv.put("file_type", f.fileType);
		cv.put("file_page_no", f.filePageNo);
		cv.put("file_order_no", f.fileOrderNo);
		cv.put("file_media_id", f.fileMediaId);
		cv.put("file_size", f.fileSize);
		cv.put("file_url", f.fileDownloadUrl);
		cv.put("file_download_status", f.fileDownloadStatus);
		db.insertOrThrow("file_info", null, cv);
	}

	/**
	 * Shared by every file_info query, so the column order must match the indices that readFiles
	 * reads.
	 */
	private static final String FILE_COLUMNS = "file_book_id,file_type,file_page_no,file_order_no,file_media_id,file_size,file_url,file_download_status";

	/**
	 * Closes the cursor itself, so callers pass in a fresh query result and must not close it
	 * again.
	 */
	private static ArrayList<FileInfo> readFiles(Cursor c) {
		ArrayList<FileInfo> list = new ArrayList<>();
		try {
			while (c.moveToNext()) {
				list.add(new FileInfo(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getLong(5), c.getString(6), c.getInt(7)));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** The next task to download, by order, or null when all are done. */
	public FileInfo getNextUndownloadedFile(final int bookId) throws SQLException {
		// Finished tasks are skipped. The lowest order number comes first, and file_type breaks
		// ties between tasks that share an order.
		ArrayList<FileInfo> list = work(db -> readFiles(db.rawQuery("SELECT " + FILE_COLUMNS + " FROM file_info " +
				"WHERE file_book_id=? AND file_download_status<>? ORDER BY file_order_no,file_type LIMIT 1",
				args(bookId, DownloadConst.FILE_DOWNLOAD_OK))));
		return list.isEmpty() ? null : list.get(0);
	}

	/** The tasks of the given pages (PDF, rendering, page media), by order. */
	public ArrayList<FileInfo> getFilesByPage(final int bookId, final int pageNo) throws SQLException {
		return work(db -> readFiles(db.rawQuery("SELECT " + FILE_COLUMNS + " FROM file_info " +
				"WHERE file_book_id=? AND file_page_no=? ORDER BY file_order_no,file_type", args(bookId, pageNo))));
	}

	/** The tasks of one media file (a video has its picture and its film). */
	public ArrayList<FileInfo> getFilesByMediaId(final int bookId, final int mediaId) throws SQLException {
		return work(db -> readFiles(db.rawQuery("SELECT " + FILE_COLUMNS + " FROM file_info " +
				"WHERE file_book_id=? AND file_media_id=? ORDER BY file_order_no,file_type", args(bookId, mediaId))));
	}

	/** One task of the book, or null. */
	public FileInfo getFileByType(final int bookId, final int fileType, final int pageNo) throws SQLException {
		ArrayList<FileInfo> list = work(db -> readFiles(db.rawQuery("SELECT " + FILE_COLUMNS + " FROM file_info " +
				"WHERE file_book_id=? AND file_type=? AND file_page_no=? LIMIT 1", args(bookId, fileType, pageNo))));
		return list.isEmpty() ? null : list.get(0);
	}

	public void changeFileDownloadStatus(final FileInfo f, final int status) throws SQLException {
		work(db -> {
			ContentValues cv = new ContentValues();
			cv.put("file_download_status", status);
			// Tasks have no id of their own here; a task is matched by book, type, page and media
			// id, and every row with that combination is updated.
			return db.update("file_info", cv, "file_book_id=? AND file_type=? AND file_page_no=? AND file_media_id=?",
					args(f.fileBookId, f.fileType, f.filePageNo, f.fileMediaId));
		});
	}

	/**
	 * Counts of the book's tasks per file type: [type] -> {all, done}.
	 */
	public SparseArray<int[]> getFileCountByType(final int bookId) throws SQLException {
		return work(db -> {
			SparseArray<int[]> counts = new SparseArray<>();
			// The SUM counts finished tasks per type, so a type with 3 tasks, 2 of them done, maps
			// to {3, 2}.
			Cursor c = db.rawQuery("SELECT file_type,COUNT(*),SUM(CASE WHEN file_download_status=? THEN 1 ELSE 0 END) " +
					"FROM file_info WHERE file_book_id=? GROUP BY file_type", args(DownloadConst.FILE_DOWNLOAD_OK, bookId));
			try {
				while (c.moveToNext()) {
					counts.put(c.getInt(0), new int[]{c.getInt(1), c.getInt(2)});
				}
			} finally {
				c.close();
			}
			return counts;
		});
	}

	/** Every task of the book is done (a book without tasks is not). */
	public boolean checkBookDownloadCompleted(final int bookId) throws SQLException {
		return work(db -> {
			// Column 0 counts all of the book's tasks, and column 1 counts the unfinished ones.
			Cursor c = db.rawQuery("SELECT COUNT(*),SUM(CASE WHEN file_download_status=? THEN 0 ELSE 1 END) FROM file_info WHERE file_book_id=?",
					args(DownloadConst.FILE_DOWNLOAD_OK, bookId));
			try {
				// A book with no tasks fails the count > 0 test, so it never counts as complete.
				return c.moveToFirst() && c.getInt(0) > 0 && c.getInt(1) == 0;
			} finally {
				c.close();
			}
		});
	}

	/** Every page of the book has been rendered. */
	public boolean checkAnalysisFinish(final int bookId) throws SQLException {
		return work(db -> {
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM file_info WHERE file_book_id=? AND file_type=? AND file_download_status<>?",
					args(bookId, DownloadConst.FILE_TYPE_BIG_PDF_PARSE, DownloadConst.FILE_DOWNLOAD_OK));
			try {
				// True when no rendering task is unfinished, which also holds for a book with no
				// rendering tasks.
				return c.moveToFirst() && c.getInt(0) == 0;
			} finally {
				c.close();
			}
		});
	}

	// ---------------------------------------------------------------- media data of a PDF book

	public void deleteLinkSettingById(final int bookId) throws SQLException {
		work(db -> db.delete("book_link_setting", "link_book_id=?", args(bookId)));
	}

	public void insertLinkSetting(final ArrayList<LinkSetting> list) throws SQLException {
		// Each row is added with insertOrThrow, so the first row that fails throws out of the
		// loop.
		transaction(db -> {
			for (LinkSetting ls : list) {
				ContentValues cv = new ContentValues();
				cv.put("link_book_id", ls.linkBookId);
				cv.put("link_type", ls.linkType);
				cv.put("link_display", ls.linkDisplay);
				cv.put("link_border_color", ls.linkBorderColor);
				cv.put("link_fill_color", ls.linkFillColor);
				cv.put("link_border_opacity", ls.linkBorderOpacity);
				cv.put("link_fill_opacity", ls.linkFillOpacity);
				cv.put("link_blink", ls.linkBlink);
				db.insertOrThrow("book_link_setting", null, cv);
			}
			return null;
		});
	}

	/** The book's link settings, one per link type, by type. */
	public ArrayList<LinkSetting> getLinkSetting(final int bookId) throws SQLException {
		return work(db -> {
			ArrayList<LinkSetting> result = new ArrayList<>();
			Cursor c = db.rawQuery("SELECT link_book_id,link_type,link_display,link_border_color,link_fill_color," +
					"link_border_opacity,link_fill_opacity,link_blink FROM book_link_setting WHERE link_book_id=? ORDER BY link_type", args(bookId));
			try {
				while (c.moveToNext()) {
					result.add(new LinkSetting(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3),
							c.getString(4), c.getInt(5), c.getInt(6), c.getInt(7)));
				}
			} finally {
				c.close();
			}
			return result;
		});
	}

	public void deletePageBGMById(final int bookId) throws SQLException {
		work(db -> db.delete("book_page_bgm", "bgm_book_id=?", args(bookId)));
	}

	public void insertPageBGM(final ArrayList<PageBGM> list) throws SQLException {
		transaction(db -> {
			for (PageBGM pb : list) {
				ContentValues cv = new ContentValues();
				cv.put("bgm_id", pb.bgmId);
				cv.put("bgm_book_id", pb.bgmBookId);
				cv.put("bgm_media_id", pb.bgmMediaId);
				cv.put("bgm_start", pb.bgmStart);
				cv.put("bgm_end", pb.bgmEnd);
				cv.put("bgm_book_page", pb.bgmBookPage);
				db.insertOrThrow("book_page_bgm", null, cv);
			}
			return null;
		});
	}

	public void deleteBookMenuById(final int bookId) throws SQLException {
		work(db -> db.delete("book_menu", "menu_book_id=?", args(bookId)));
	}

	public void insertBookMenu(final ArrayList<BookMenu> list) throws SQLException {
		transaction(db -> {
			for (BookMenu bm : list) {
				ContentValues cv = new ContentValues();
				cv.put("menu_book_id", bm.menuBookId);
				cv.put("menu_level", bm.menuLevel);
				cv.put("menu_page", bm.menuPage);
				cv.put("menu_order", bm.menuOrder);
				cv.put("menu_value", bm.menuValue);
				db.insertOrThrow("book_menu", null, cv);
			}
			return null;
		});
	}

	/**
	 * The book's menu: index 0 the entries by order (ArrayList&lt;BookMenu&gt;), index 1 page number
	 * -&gt; index of the entry that the page belongs to (SparseArray&lt;Integer&gt;), for every page
	 * from the first entry's page to the last entry's.
	 */
	public SparseArray<Object> getBookMenu(final int bookId) throws SQLException {
		return work(db -> {
			ArrayList<BookMenu> menus = new ArrayList<>();
			Cursor c = db.rawQuery("SELECT menu_book_id,menu_level,menu_page,menu_order,menu_value FROM book_menu " +
					"WHERE menu_book_id=? ORDER BY menu_order", args(bookId));
			try {
				while (c.moveToNext()) {
					menus.add(new BookMenu(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getString(4)));
				}
			} finally {
				c.close();
			}
			SparseArray<Integer> pageIndex = new SparseArray<>();
			for (int i = 0; i < menus.size(); i++) {
				int from = menus.get(i).menuPage;
				// With entries at pages 1, 4 and 9, pages 1 to 3 map to index 0, pages 4 to 8 to
				// index 1, and page 9 alone to index 2.
				int to = i + 1 < menus.size() ? menus.get(i + 1).menuPage : from + 1;
				// Math.max gives each entry at least its own page even when the next entry's page
				// is not higher. A later entry that shares a page overwrites the earlier mapping.
				for (int page = from; page < Math.max(to, from + 1); page++) {
					pageIndex.put(page, i);
				}
			}
			SparseArray<Object> result = new SparseArray<>();
			result.put(0, menus);
			result.put(1, pageIndex);
			return result;
		});
	}

	public void deleteBookLinkById(final int bookId) throws SQLException {
		work(db -> db.delete("book_link", "link_book_id=?", args(bookId)));
	}

	public void insertBookLink(final ArrayList<BookLink> list) throws SQLException {
		transaction(db -> {
			for (BookLink bl : list) {
				ContentValues cv = new ContentValues();
				cv.put("link_id", bl.linkId);
				cv.put("link_book_id", bl.linkBookId);
				cv.put("link_page", bl.linkPage);
				cv.put("link_pos_x", bl.linkPosX);
				cv.put("link_pos_y", bl.linkPosY);
				cv.put("link_pos_w", bl.linkPosW);
				cv.put("link_pos_h", bl.linkPosH);
				cv.put("link_show_type", bl.linkShowType);
				cv.put("link_show_value", bl.linkShowValue);
				cv.put("link_event_type", bl.linkEventType);
				cv.put("link_event_value", bl.linkEventValue);
				cv.put("link_show_font_color", bl.linkShowFontColor);
				cv.put("link_show_font_size", bl.linkShowFontSize);
				cv.put("link_event_font_color", bl.linkEventFontColor);
				cv.put("link_event_font_size", bl.linkEventFontSize);
				cv.put("link_audio_order", bl.linkAudioOrder);
				db.insertOrThrow("book_link", null, cv);
			}
			return null;
		});
	}

	public void deleteMediaListById(final int bookId) throws SQLException {
		work(db -> db.delete("media_list", "media_book_id=?", args(bookId)));
	}

	/** media_id is the key: a media row sent again replaces the old one. */
	public void insertMediaList(final ArrayList<BookMedia> list) throws SQLException {
		transaction(db -> {
			for (BookMedia bm : list) {
				ContentValues cv = new ContentValues();
				cv.put("media_id", bm.mediaId);
				cv.put("media_type", bm.mediaType);
				cv.put("media_url", bm.mediaUrl);
				cv.put("media_file_size", bm.mediaFileSize);
				cv.put("media_book_id", bm.mediaBookId);
				// Unlike the other list inserts, a conflicting row is replaced instead of
				// throwing.
				db.insertWithOnConflict("media_list", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			}
			return null;
		});
	}

	// ---------------------------------------------------------------- page media (PDF viewer)

	/** The links of one page, in their audio order. */
	public ArrayList<BookLink> getBookLinksByPage(final int bookId, final int pageNo) throws SQLException {
		return work(db -> {
			ArrayList<BookLink> list = new ArrayList<>();
			Cursor c = db.rawQuery("SELECT link_id,link_book_id,link_page,link_pos_x,link_pos_y,link_pos_w,link_pos_h," +
					"link_show_type,link_event_type,link_show_value,link_event_value,link_show_font_color," +
					"link_show_font_size,link_event_font_color,link_event_font_size,link_audio_order FROM book_link " +
					"WHERE link_book_id=? AND link_page=? ORDER BY link_audio_order,link_id", args(bookId, pageNo));
			try {
				while (c.moveToNext()) {
					list.add(new BookLink(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getInt(5),
							c.getInt(6), c.getInt(7), c.getInt(8), c.getString(9), c.getString(10), c.getString(11),
							c.getInt(12), c.getString(13), c.getInt(14), c.getInt(15)));
				}
			} finally {
				c.close();
			}
			return list;
		});
	}

	/** One media row of the book, or null. */
	public BookMedia getBookMediaById(final int bookId, final int mediaId) throws SQLException {
		return work(db -> {
			Cursor c = db.rawQuery("SELECT media_id,media_type,media_url,media_file_size,media_book_id FROM media_list " +
					"WHERE media_book_id=? AND media_id=? LIMIT 1", args(bookId, mediaId));
			try {
				// On a fresh cursor, moveToNext lands on the first row, the same as moveToFirst.
				return c.moveToNext() ? new BookMedia(c.getInt(0), c.getInt(1), c.getString(2), c.getLong(3), c.getInt(4)) : null;
			} finally {
				c.close();
			}
		});
	}

	/** The book's page background music rows. */
	public ArrayList<PageBGM> getPageBGMsByBookId(final int bookId) throws SQLException {
		return work(db -> {
			ArrayList<PageBGM> list = new ArrayList<>();
			Cursor c = db.rawQuery("SELECT bgm_id,bgm_book_id,bgm_media_id,bgm_start,bgm_end,bgm_book_page FROM book_page_bgm " +
					"WHERE bgm_book_id=? ORDER BY bgm_book_page,bgm_id", args(bookId));
			try {
				while (c.moveToNext()) {
					list.add(new PageBGM(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4), c.getInt(5)));
				}
			} finally {
				c.close();
			}
			return list;
		});
	}

	// ---------------------------------------------------------------- bookmarks and reading records

	/** The member's bookmarked pages of a book, ascending, each once. */
	public ArrayList<Integer> getMemberBookmarksByBookId(final int bookId, final int memberId) throws SQLException {
		return work(db -> {
			ArrayList<Integer> pages = new ArrayList<>();
			// DISTINCT collapses any duplicate rows for a page into one entry.
			Cursor c = db.rawQuery("SELECT DISTINCT bookmark_book_page FROM bookmark WHERE bookmark_book_id=? AND bookmark_member_id=? " +
					"ORDER BY bookmark_book_page", args(bookId, memberId));
			try {
				while (c.moveToNext()) {
					pages.add(c.getInt(0));
				}
			} finally {
				c.close();
			}
			return pages;
		});
	}

	public void insertMemberBookmark(final int pageNo, final int bookId, final int memberId) throws SQLException {
		transaction(db -> {
			// Deleting first means a page bookmarked twice stays as a single row.
			db.delete("bookmark", "bookmark_book_id=? AND bookmark_member_id=? AND bookmark_book_page=?", args(bookId, memberId, pageNo));
			ContentValues cv = new ContentValues();
			cv.put("bookmark_book_id", bookId);
			cv.put("bookmark_member_id", memberId);
			cv.put("bookmark_book_page", pageNo);
			return db.insertOrThrow("bookmark", null, cv);
		});
	}

	public void deleteMemberBookmark(final int pageNo, final int bookId, final int memberId) throws SQLException {
		work(db -> db.delete("bookmark", "bookmark_book_id=? AND bookmark_member_id=? AND bookmark_book_page=?", args(bookId, memberId, pageNo)));
	}

	/** The member's EPUB bookmarks of a book, by section and place. */
	public ArrayList<EpubBookmarkData> getMemberEpubBookmarksByBookId(final int bookId, final int memberId) throws SQLException {
		return work(db -> {
			ArrayList<EpubBookmarkData> list = new ArrayList<>();
			Cursor c = db.rawQuery("SELECT bookmark_book_id,bookmark_member_id,bookmark_section_no,bookmark_percent,bookmark_text,bookmark_add_time " +
					"FROM epub_bookmark WHERE bookmark_book_id=? AND bookmark_member_id=? ORDER BY bookmark_section_no,bookmark_percent", args(bookId, memberId));
			try {
				while (c.moveToNext()) {
					list.add(new EpubBookmarkData(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getString(4), c.getLong(5)));
				}
			} finally {
				c.close();
			}
			return list;
		});
	}

	/** Where in the last read section the member stopped (0..1); 0 when never read. */
	public float getMemberEpubReadRecordByBookId(final int bookId, final int memberId) throws SQLException {
		return work(db -> {
			// The newest record by last-read time is taken. insertMemberEpubReadRecord keeps one
			// per member anyway.
			Cursor c = db.rawQuery("SELECT read_record_percent FROM epub_read_record WHERE read_record_book_id=? AND read_record_member_id=? " +
					"ORDER BY read_record_last_read_time DESC LIMIT 1", args(bookId, memberId));
			try {
				return c.moveToFirst() ? c.getFloat(0) : 0f;
			} finally {
				c.close();
			}
		});
	}

	/** Adds an EPUB bookmark; one at the same section and place replaces it. */
	public void insertMemberEpubBookmark(final EpubBookmarkData bm) throws SQLException {
		transaction(db -> {
			// Only a bookmark with exactly the same section number and percent is replaced.
			db.delete("epub_bookmark", "bookmark_book_id=? AND bookmark_member_id=? AND bookmark_section_no=? AND bookmark_percent=?",
					args(bm.bookId, bm.memberId, bm.sectionNo, bm.percent));
			ContentValues cv = new ContentValues();
			cv.put("bookmark_book_id", bm.bookId);
			cv.put("bookmark_member_id", bm.memberId);
			cv.put("bookmark_section_no", bm.sectionNo);
			cv.put("bookmark_percent", bm.percent);
			cv.put("bookmark_text", bm.text);
			cv.put("bookmark_add_time", bm.addTime);
			return db.insertOrThrow("epub_bookmark", null, cv);
		});
	}

	public void deleteMemberEpubBookmark(final int bookId, final int memberId, final int sectionNo, final int percent) throws SQLException {
		work(db -> db.delete("epub_bookmark", "bookmark_book_id=? AND bookmark_member_id=? AND bookmark_section_no=? AND bookmark_percent=?",
				args(bookId, memberId, sectionNo, percent)));
	}

	/** Keeps one reading record per book and member: the section and the place in it (0..1). */
	public void insertMemberEpubReadRecord(final int bookId, final int memberId, final int sectionNo, final float percent) throws SQLException {
		transaction(db -> {
			// The delete and the insert run in one transaction, so one record per book and member
			// remains.
			db.delete("epub_read_record", "read_record_book_id=? AND read_record_member_id=?", args(bookId, memberId));
			ContentValues cv = new ContentValues();
			cv.put("read_record_book_id", bookId);
			cv.put("read_record_member_id", memberId);
			cv.put("read_record_section_no", sectionNo);
			cv.put("read_record_percent", percent);
			// Stored in milliseconds, and getMemberEpubReadRecordByBookId sorts on it.
			cv.put("read_record_last_read_time", System.currentTimeMillis());
			return db.insertOrThrow("epub_read_record", null, cv);
		});
	}
}
