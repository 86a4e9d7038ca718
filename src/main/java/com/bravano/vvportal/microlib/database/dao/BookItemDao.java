package com.bravano.vvportal.microlib.database.dao;

import com.bravano.vvportal.microlib.model.BookItem;

import java.util.List;

/** The items a member browsed in a library, newest first. */
public class BookItemDao {

	private static BookItemDao instance;

	public static synchronized BookItemDao getInstance() {
		if (instance == null) instance = new BookItemDao();
		return instance;
	}

	public List<BookItem> query(int bookId, String bookIdf, int userId) {
		return ItemStore.getInstance().query("browse", bookId, userId);
	}
}
