/*
 * Favourites are ItemStore rows of kind "fav" for one book and one member; save, delete and query
 * all go through that store.
 */
package com.bravano.vvportal.microlib.database.dao;

import com.bravano.vvportal.microlib.model.BookItem;

import java.util.List;

/** A member's favourite items of a library. */
public class FavoriteDao {

	private static FavoriteDao instance;

	public static synchronized FavoriteDao getInstance() {
		if (instance == null) instance = new FavoriteDao();
		return instance;
	}

	public void saveFavorite(BookItem item, int bookId, String bookIdf, int userId) {
		ItemStore.getInstance().save("fav", item, bookId, userId);
	}

	public void deleteFavorite(BookItem item, int bookId, String bookIdf, int userId) {
		ItemStore.getInstance().delete("fav", item, bookId, userId);
	}

	public List<BookItem> getFavorites(int bookId, String bookIdf, int userId) {
		List<BookItem> list = ItemStore.getInstance().query("fav", bookId, userId);
		// The flags are set here rather than taken from the stored JSON, because every row of the
		// kind "fav" stands for a favourite.
		for (BookItem item : list) item.favorite = item.favStatus = 1;
		return list;
	}
}
