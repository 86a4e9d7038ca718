package com.bravano.vvportal.microlib.database.dao;

import com.bravano.vvportal.microlib.model.BookItem;

/** Records that a member opened an item of a library. */
public class BrowseHistoryDao {

	private static BrowseHistoryDao instance;

	public static synchronized BrowseHistoryDao getInstance() {
		if (instance == null) instance = new BrowseHistoryDao();
		return instance;
	}

	public void save(BookItem item, int bookId, String bookIdf, int userId) {
		ItemStore.getInstance().save("browse", item, bookId, userId);
	}
}
