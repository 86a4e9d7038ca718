/*
 * Hands the clearing of one member's browse history of a library to the shared ItemStore, through
 * a single lazily made instance of this class.
 */
package com.bravano.vvportal.microlib.db.dao;

import com.bravano.vvportal.microlib.database.dao.ItemStore;

/** Clears a member's browse history of a library. */
public class MicroLibHistoryDao {

	private static MicroLibHistoryDao instance;

	/**
	 * Being synchronized, two threads calling this for the first time cannot each make their own
	 * instance.
	 */
	public static synchronized MicroLibHistoryDao getInstance() {
		if (instance == null) instance = new MicroLibHistoryDao();
		return instance;
	}

	public void clearHistory(int bookId, String bookIdf, int userId) {
		ItemStore.getInstance().clear("browse", bookId, userId);
	}
}
