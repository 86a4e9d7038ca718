/*
 * Changes an item's favourite state in three steps: it sets both favorite and favStatus on the
 * object, writes or deletes the item's row through FavoriteDao, and posts an ItemFavEvent with the
 * item's groupId, its id and the new state on the default EventBus.
 */
package com.bravano.vvportal.microlib.data.dao;

import com.bravano.vvportal.microlib.database.dao.FavoriteDao;
import com.bravano.vvportal.microlib.event.ItemFavEvent;
import com.bravano.vvportal.microlib.model.BookItem;

import org.greenrobot.eventbus.EventBus;

/** Makes an item a favourite or not, and tells the open lists. */
public class FavoriteManager {

	private static FavoriteManager instance;

	public static synchronized FavoriteManager getInstance() {
		if (instance == null) instance = new FavoriteManager();
		return instance;
	}

	public void addFavorite(BookItem item, int bookId, String bookIdf, int userId) {
		// The object is updated before the store and the event, so the caller's copy already shows
		// the state that listeners are told about.
		item.favorite = item.favStatus = 1;
		FavoriteDao.getInstance().saveFavorite(item, bookId, bookIdf, userId);
		EventBus.getDefault().post(new ItemFavEvent(item.groupId, item.id, true));
	}

	public void removeFavorite(BookItem item, int bookId, String bookIdf, int userId) {
		item.favorite = item.favStatus = 0;
		FavoriteDao.getInstance().deleteFavorite(item, bookId, bookIdf, userId);
		EventBus.getDefault().post(new ItemFavEvent(item.groupId, item.id, false));
	}
}
