/*
 * Keeps items in the table ml_item, one row per book, member, kind, item id and group id. Each row
 * holds the item as JSON from CateCache.toJson and an ordering counter t. save deletes any old row
 * before inserting, so saving an item again moves it to the top of query's newest-first list. Each
 * public method opens its own database session and closes it in finally, while the private delete
 * uses the caller's open session.
 */
package com.bravano.vvportal.microlib.database.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.database.helper.session.DbSession;
import com.bravano.vvportal.database.helper.session.DbSessionManager;
import com.bravano.vvportal.microlib.model.BookItem;
import com.bravano.vvportal.network.CateCache;

import java.util.ArrayList;
import java.util.List;

/** Favourites and browse history of a library per member (table ml_item, kind "fav" or "browse"). */
public class ItemStore {

	private static ItemStore instance;

	public static synchronized ItemStore getInstance() {
		if (instance == null) instance = new ItemStore();
		return instance;
	}

	/** Replaces the member's row of the item of this kind; the newest comes first in a query. */
	public void save(String kind, BookItem item, int bookId, int userId) {
		DbSession s = DbSessionManager.getInstance().openSession();
		try {
			// Deleting first leaves a single row per key and lets a repeated save take a new,
			// higher t.
			delete(s, kind, item, bookId, userId);
			ContentValues cv = new ContentValues();
			cv.put("book_id", bookId);
			cv.put("user_id", userId);
			cv.put("kind", kind);
			cv.put("item_id", item.id);
			cv.put("group_id", item.groupId);
			cv.put("json", CateCache.toJson(item).toString());
			long t = 1;
			// t is one more than the largest t in the whole table, not only in this member's rows,
			// so it keeps rising across kinds and members. For example, a largest t of 41 gives
			// 42. On an empty table MAX is null, and IFNULL makes t equal to 1.
			try (Cursor c = s.db.rawQuery("SELECT IFNULL(MAX(t), 0) + 1 FROM ml_item", null)) {
				if (c.moveToFirst()) t = c.getLong(0);
			}
			cv.put("t", t);
			s.db.insert("ml_item", null, cv);
		} finally {
			DbSessionManager.getInstance().closeSession();
		}
	}

	public void delete(String kind, BookItem item, int bookId, int userId) {
		DbSession s = DbSessionManager.getInstance().openSession();
		try {
			delete(s, kind, item, bookId, userId);
		} finally {
			DbSessionManager.getInstance().closeSession();
		}
	}

	private void delete(DbSession s, String kind, BookItem item, int bookId, int userId) {
		// All values are bound as strings. The match needs both the item id and the group id, so
		// the same id in two groups is stored as two separate rows.
		s.db.delete("ml_item", "book_id = ? AND user_id = ? AND kind = ? AND item_id = ? AND group_id = ?",
				new String[]{"" + bookId, "" + userId, kind, "" + item.id, "" + item.groupId});
	}

	public void clear(String kind, int bookId, int userId) {
		DbSession s = DbSessionManager.getInstance().openSession();
		try {
			// Removes every row of one kind for this book and member, and leaves other kinds and
			// other members untouched.
			s.db.delete("ml_item", "book_id = ? AND user_id = ? AND kind = ?", new String[]{"" + bookId, "" + userId, kind});
		} finally {
			DbSessionManager.getInstance().closeSession();
		}
	}

	public List<BookItem> query(String kind, int bookId, int userId) {
		List<BookItem> list = new ArrayList<>();
		DbSession s = DbSessionManager.getInstance().openSession();
		// Rows come highest t first, so the most recently saved item leads the list.
		try (Cursor c = s.db.rawQuery("SELECT json FROM ml_item WHERE book_id = ? AND user_id = ? AND kind = ? ORDER BY t DESC",
				new String[]{"" + bookId, "" + userId, kind})) {
			while (c.moveToNext()) list.add(CateCache.parseItem(new org.json.JSONObject(c.getString(0))));
		} catch (org.json.JSONException e) {
			// A row whose JSON cannot be parsed fails the whole query with an unchecked exception
			// instead of being skipped.
			throw new IllegalStateException(e);
		} finally {
			DbSessionManager.getInstance().closeSession();
		}
		return list;
	}
}
