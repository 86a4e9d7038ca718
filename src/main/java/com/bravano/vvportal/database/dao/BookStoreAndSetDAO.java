package com.bravano.vvportal.database.dao;

import static com.bravano.vvportal.database.tool.DatabaseConnectionTool.args;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.database.tool.DatabaseConnectionTool.Work;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes bookstore.db (schema: BookStoreHelper): the books the store and shelf lists
 * brought in, with the member's reading place, the book-set pages (channels of series), and the
 * members' collections. Every call takes a database user from DatabaseConnectionTool and gives it
 * back, and turns database errors into SQLException.
 */
public class BookStoreAndSetDAO {

	private volatile static BookStoreAndSetDAO instance;

	private BookStoreAndSetDAO() {
	}

	public static BookStoreAndSetDAO getInstance() {
		if (instance == null) {
			synchronized (BookStoreAndSetDAO.class) {
				if (instance == null) {
					instance = new BookStoreAndSetDAO();
				}
			}
		}
		return instance;
	}

	private <T> T work(Work<T> w) throws SQLException {
		return DatabaseConnectionTool.getInstance().work(false, w);
	}

	private <T> T transaction(Work<T> w) throws SQLException {
		return DatabaseConnectionTool.getInstance().transaction(false, w);
	}

	private static final String BOOK_COLUMNS = "book_id,book_company_id,book_company_identifier,book_identifier,book_name," +
			"book_intro,book_author,book_cover,book_type,book_charge,book_payed,book_trial_page,book_last_page_no," +
			"book_price,book_ori_price";

	private static Book readBook(Cursor c) {
		Book book = new Book();
		book.id = c.getInt(0);
		book.companyId = c.getInt(1);
		book.companyIdentifier = c.getString(2);
		book.identifier = c.getString(3);
		book.name = c.getString(4);
		book.intro = c.getString(5);
		book.author = c.getString(6);
		book.cover = c.getString(7);
		book.type = c.getInt(8);
		book.charge = c.getInt(9);
		book.payed = c.getInt(10);
		book.trialPage = c.getInt(11);
		book.lastPageNo = c.getInt(12);
		book.price = c.getDouble(13);
		book.oriPrice = c.getDouble(14);
		return book;
	}

	private static Book findBook(SQLiteDatabase db, int bookId) {
		Cursor c = db.rawQuery("SELECT " + BOOK_COLUMNS + " FROM book WHERE book_id=?", args(bookId));
		try {
			return c.moveToFirst() ? readBook(c) : null;
		} finally {
			c.close();
		}
	}

	/** The stored book, or null when no list has brought it in. */
	public Book findBook(final int bookId) throws SQLException {
		return work(db -> findBook(db, bookId));
	}

	/** The book a viewer opens, with the member's last page; a book never brought in is an error. */
	public Book getMyBookForViewer(final int bookId) throws SQLException {
		Book book = findBook(bookId);
		if (book == null) throw new SQLException("book " + bookId + " is not stored");
		return book;
	}

	/** Stores the page the reader is at. */
	public void insertReadRecord(final int bookId, final int pageNo) throws SQLException {
		work(db -> {
			ContentValues cv = new ContentValues();
			cv.put("book_last_page_no", pageNo);
			cv.put("book_read_time", System.currentTimeMillis());
			if (db.update("book", cv, "book_id=?", args(bookId)) == 0) {
				cv.put("book_id", bookId);
				db.insertOrThrow("book", null, cv);
			}
			return null;
		});
	}

	private static void saveBook(SQLiteDatabase db, Book book) {
		ContentValues cv = new ContentValues();
		cv.put("book_company_id", book.companyId);
		cv.put("book_company_identifier", book.companyIdentifier);
		cv.put("book_identifier", book.identifier);
		cv.put("book_name", book.name);
		cv.put("book_intro", book.intro);
		cv.put("book_author", book.author);
		cv.put("book_cover", book.cover);
		cv.put("book_type", book.type);
		cv.put("book_charge", book.charge);
		cv.put("book_payed", book.payed);
		cv.put("book_trial_page", book.trialPage);
		cv.put("book_price", book.price);
		cv.put("book_ori_price", book.oriPrice);
		// The reading place is the app's own and stays as stored.
		if (db.update("book", cv, "book_id=?", args(book.id)) == 0) {
			cv.put("book_id", book.id);
			cv.put("book_last_page_no", book.lastPageNo);
			db.insertOrThrow("book", null, cv);
		}
	}

	/** Stores a book as a server list sent it (its price and purchase state included). */
	public void saveBook(final Book book) throws SQLException {
		work(db -> {
			saveBook(db, book);
			return null;
		});
	}

	/**
	 * Makes sure a book about to be opened is known with the identifiers its downloads need; a book
	 * already stored keeps its other values.
	 */
	public void saveBookToOpen(final int bookId, final int companyId, final String companyIdentifier,
							   final String identifier, final int bookType) throws SQLException {
		work(db -> {
			ContentValues cv = new ContentValues();
			cv.put("book_company_id", companyId);
			if (!TextUtils.isEmpty(companyIdentifier)) cv.put("book_company_identifier", companyIdentifier);
			if (!TextUtils.isEmpty(identifier)) cv.put("book_identifier", identifier);
			cv.put("book_type", bookType);
			if (db.update("book", cv, "book_id=?", args(bookId)) == 0) {
				cv.put("book_id", bookId);
				db.insertOrThrow("book", null, cv);
			}
			return null;
		});
	}

	/**
	 * Replaces a book-set page's channels (pageType as getBookSetData reads it), storing their
	 * series and the series' books.
	 */
	public void saveBookSetData(final int pageType, final ArrayList<Channel> channels) throws SQLException {
		transaction(db -> {
			db.delete("channel", "channel_page_type=?", args(pageType));
			db.delete("channel_series", "cs_page_type=?", args(pageType));
			for (int i = 0; i < channels.size(); i++) {
				Channel channel = channels.get(i);
				ContentValues cv = new ContentValues();
				cv.put("channel_page_type", pageType);
				cv.put("channel_order", i);
				cv.put("channel_name", channel.name);
				cv.put("channel_type", channel.type);
				cv.put("channel_show_in_client", channel.showInClient ? 1 : 0);
				cv.put("channel_page_line_count", channel.pageLineCount);
				db.insertOrThrow("channel", null, cv);
				for (int j = 0; j < channel.seriesList.size(); j++) {
					Series series = channel.seriesList.get(j);
					StringBuilder ids = new StringBuilder();
					for (Book book : series.mBooks) {
						saveBook(db, book);
						if (ids.length() > 0) ids.append(",");
						ids.append(book.id);
					}
					ContentValues sv = new ContentValues();
					sv.put("series_id", series.id);
					sv.put("series_name", series.name);
					sv.put("series_company_id", series.companyId);
					sv.put("series_company_identifier", series.companyIdentifier);
					sv.put("series_identifier", series.identifier);
					sv.put("series_cover", series.cover);
					sv.put("series_thumb", series.thumb);
					sv.put("series_book_id_str", TextUtils.isEmpty(series.bookIdStr) ? ids.toString() : series.bookIdStr);
					db.insertWithOnConflict("series", null, sv, SQLiteDatabase.CONFLICT_REPLACE);
					ContentValues link = new ContentValues();
					link.put("cs_page_type", pageType);
					link.put("cs_channel_order", i);
					link.put("cs_series_order", j);
					link.put("cs_series_id", series.id);
					db.insertOrThrow("channel_series", null, link);
				}
			}
			return null;
		});
	}

	private static final String SERIES_COLUMNS = "series_id,series_name,series_company_id,series_company_identifier,series_identifier," +
			"series_cover,series_thumb,series_book_id_str";

	/** The series at the cursor (SERIES_COLUMNS), with the books it names that are stored. */
	private static Series readSeries(SQLiteDatabase db, Cursor s) {
		Series series = new Series();
		series.id = s.getInt(0);
		series.name = s.getString(1);
		series.companyId = s.getInt(2);
		series.companyIdentifier = s.getString(3);
		series.identifier = s.getString(4);
		series.cover = s.getString(5);
		series.thumb = s.getString(6);
		series.bookIdStr = s.getString(7);
		if (!TextUtils.isEmpty(series.bookIdStr)) {
			for (String id : series.bookIdStr.split(",")) {
				try {
					Book book = findBook(db, Integer.parseInt(id.trim()));
					if (book != null) series.mBooks.add(book);
				} catch (NumberFormatException ignored) {
					// an empty item between commas names no book
				}
			}
		}
		return series;
	}

	/** A book-set page's channels, each with its series and their stored books, in order. */
	public ArrayList<Channel> getBookSetData(final int pageType) throws SQLException {
		return work(db -> {
			ArrayList<Channel> channels = new ArrayList<>();
			ArrayList<Integer> orders = new ArrayList<>();
			Cursor c = db.rawQuery("SELECT channel_order,channel_name,channel_type,channel_show_in_client,channel_page_line_count " +
					"FROM channel WHERE channel_page_type=? ORDER BY channel_order", args(pageType));
			try {
				while (c.moveToNext()) {
					Channel channel = new Channel();
					orders.add(c.getInt(0));
					channel.name = c.getString(1);
					channel.type = c.getInt(2);
					channel.showInClient = c.getInt(3) == 1;
					channel.pageLineCount = c.getInt(4);
					channels.add(channel);
				}
			} finally {
				c.close();
			}
			for (int i = 0; i < channels.size(); i++) {
				Cursor s = db.rawQuery("SELECT " + SERIES_COLUMNS + " FROM channel_series JOIN series ON cs_series_id=series_id " +
						"WHERE cs_page_type=? AND cs_channel_order=? ORDER BY cs_series_order", args(pageType, orders.get(i)));
				try {
					while (s.moveToNext()) {
						channels.get(i).seriesList.add(readSeries(db, s));
					}
				} finally {
					s.close();
				}
			}
			return channels;
		});
	}

	/**
	 * The member's collection, newest first: each book (type 1) and series (type 2) as stored; one
	 * no list has brought in is known by the ids it was added with.
	 */
	public ArrayList<ShelfItem> getColl(final int memberId) throws SQLException {
		return work(db -> {
			ArrayList<ShelfItem> items = new ArrayList<>();
			Cursor c = db.rawQuery("SELECT coll_item_id,coll_item_type,coll_company_id,coll_company_identifier,coll_identifier " +
					"FROM coll WHERE coll_member_id=? ORDER BY coll_add_time DESC,rowid DESC", args(memberId));
			try {
				while (c.moveToNext()) {
					ShelfItem item = new ShelfItem();
					item.type = c.getInt(1);
					if (item.type == 1) {
						Book book = findBook(db, c.getInt(0));
						if (book == null) {
							book = new Book();
							book.id = c.getInt(0);
							book.companyId = c.getInt(2);
							book.companyIdentifier = c.getString(3);
							book.identifier = c.getString(4);
						}
						item.goods = book;
					} else {
						Cursor s = db.rawQuery("SELECT " + SERIES_COLUMNS + " FROM series WHERE series_id=?", args(c.getInt(0)));
						try {
							Series series = s.moveToFirst() ? readSeries(db, s) : new Series();
							series.id = c.getInt(0);
							item.goods = series;
						} finally {
							s.close();
						}
					}
					items.add(item);
				}
			} finally {
				c.close();
			}
			return items;
		});
	}

	/** Whether the item (type 1 book, 2 series) is in the member's collection. */
	public boolean isColl(final int memberId, final int itemId, final int itemType) throws SQLException {
		return work(db -> {
			Cursor c = db.rawQuery("SELECT 1 FROM coll WHERE coll_member_id=? AND coll_item_id=? AND coll_item_type=?",
					args(memberId, itemId, itemType));
			try {
				return c.moveToFirst();
			} finally {
				c.close();
			}
		});
	}

	/** Adds an item (type 1 book, 2 series) to a member's collection; added again it only moves to now. */
	public void addColl(final int memberId, final int itemId, final int itemType, final int companyId,
						final String companyIdentifier, final String identifier) throws SQLException {
		work(db -> {
			ContentValues cv = new ContentValues();
			cv.put("coll_member_id", memberId);
			cv.put("coll_item_id", itemId);
			cv.put("coll_item_type", itemType);
			cv.put("coll_company_id", companyId);
			cv.put("coll_company_identifier", companyIdentifier);
			cv.put("coll_identifier", identifier);
			cv.put("coll_add_time", System.currentTimeMillis());
			return db.insertWithOnConflict("coll", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		});
	}
}
