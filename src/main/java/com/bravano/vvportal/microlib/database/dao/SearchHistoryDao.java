/*
 * Reads one member's search history for a library from ml_search. Repeated keywords are grouped
 * into a single record each, holding the number of searches and the latest time, and the records
 * are ordered newest first.
 */
package com.bravano.vvportal.microlib.database.dao;

import android.database.Cursor;

import com.bravano.vvportal.database.helper.session.DbSession;
import com.bravano.vvportal.database.helper.session.DbSessionManager;
import com.bravano.vvportal.microlib.model.SearchHistoryRecord;

import java.util.ArrayList;
import java.util.List;

/** The keywords searched in a library by a member (userId -1: the common history), newest first, each once. */
public class SearchHistoryDao {

	private static SearchHistoryDao instance;

	public static synchronized SearchHistoryDao getInstance() {
		if (instance == null) instance = new SearchHistoryDao();
		return instance;
	}

	public List<SearchHistoryRecord> query(int bookId, String bookIdf, int userId) {
		List<SearchHistoryRecord> list = new ArrayList<>();
		DbSession s = DbSessionManager.getInstance().openSession();
		// GROUP BY keyword folds repeats together: two searches for the same keyword at times 5
		// and 9 give one row with a count of 2 and a time of 9, and that row is ranked by 9.
		try (Cursor c = s.db.rawQuery("SELECT keyword, COUNT(*), MAX(t) m FROM ml_search WHERE book_id = ? AND user_id = ? GROUP BY keyword ORDER BY m DESC",
				new String[]{"" + bookId, "" + userId})) {
			while (c.moveToNext()) list.add(new SearchHistoryRecord(-1, c.getString(0), c.getInt(1), c.getLong(2), bookId, -1, userId, 0));
		} finally {
			DbSessionManager.getInstance().closeSession();
		}
		return list;
	}
}
