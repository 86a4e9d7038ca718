/*
 * Appends search records to the ml_search table, one row per record, storing the library's bookId
 * together with each record's member, keyword and time.
 */
package com.bravano.vvportal.microlib.data.repository;

import android.content.ContentValues;

import com.bravano.vvportal.database.helper.session.DbSession;
import com.bravano.vvportal.database.helper.session.DbSessionManager;
import com.bravano.vvportal.microlib.model.SearchHistoryRecord;

import java.util.List;

/** Stores searched keywords of a library. */
public class SearchHistoryRepository {

	private static SearchHistoryRepository instance;

	public static synchronized SearchHistoryRepository getInstance() {
		if (instance == null) instance = new SearchHistoryRepository();
		return instance;
	}

	public void insertHistory(List<SearchHistoryRecord> records, int bookId, String bookIdf) {
		DbSession s = DbSessionManager.getInstance().openSession();
		try {
			// Records are inserted as they are, with no check for repeats, so the same keyword
			// searched twice gives two rows; SearchHistoryDao later groups them.
			for (SearchHistoryRecord r : records) {
				ContentValues cv = new ContentValues();
				// bookId comes from the argument, not from the record, so every row written by one
				// call belongs to the same library.
				cv.put("book_id", bookId);
				cv.put("user_id", r.userId);
				cv.put("keyword", r.keyword);
				cv.put("t", r.time);
				s.db.insert("ml_search", null, cv);
			}
		} finally {
			DbSessionManager.getInstance().closeSession();
		}
	}
}
