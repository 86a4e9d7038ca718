package com.bravano.vvportal.network;

import android.util.Pair;

import com.bravano.vvportal.database.helper.session.DbSession;
import com.bravano.vvportal.database.helper.session.DownloadSession;
import com.bravano.vvportal.microlib.database.dao.FavoriteDao;
import com.bravano.vvportal.microlib.model.BookItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Stores the portal's answers about the micro libraries in the library's database. */
public class ResponseParser {

	/**
	 * Stores the origins (with their books) of the libraries of the type; first is 1 when they were
	 * stored, 0 when the answer was a failure, second the number of origins.
	 */
	public static Pair<Integer, Integer> parseBookDetail(DbSession session, DownloadSession downloadSession, String response,
			int checkType, int libType, int companyId, int bookId, String bookIdf, boolean full) throws JSONException {
		JSONObject json = new JSONObject(response);
		if (json.optInt("status") != 1) return new Pair<>(0, 0);
		JSONArray origins = json.getJSONArray("origins");
		session.put("ml_detail_" + libType + "_" + companyId, origins.toString());
		for (int i = 0; i < origins.length(); i++) {
			JSONArray sources = origins.getJSONObject(i).optJSONArray("sources");
			for (int j = 0; sources != null && j < sources.length(); j++) {
				JSONArray books = sources.getJSONObject(j).getJSONArray("books");
				for (int k = 0; k < books.length(); k++) {
					JSONObject book = books.getJSONObject(k);
					// The book keeps the look of its origin.
					if (origins.getJSONObject(i).has("pageExtend")) book.put("pageExtend", origins.getJSONObject(i).get("pageExtend"));
					session.put("ml_book_" + book.getInt("id"), book.toString());
				}
			}
		}
		return new Pair<>(1, origins.length());
	}

	/** The member's favourites in each library, as the portal keeps them. */
	public static void saveInteraction(DbSession session, String response, int userId) throws JSONException {
		JSONObject json = new JSONObject(response);
		if (json.optInt("status") != 1) throw new JSONException("status " + json.optInt("status"));
		JSONArray libs = json.getJSONArray("interactions");
		for (int i = 0; i < libs.length(); i++) {
			JSONObject lib = libs.getJSONObject(i);
			JSONArray favs = lib.getJSONArray("favorites");
			for (int j = 0; j < favs.length(); j++) {
				BookItem item = CateCache.parseItem(favs.getJSONObject(j));
				item.favorite = 1;
				FavoriteDao.getInstance().saveFavorite(item, lib.getInt("bookId"), lib.optString("identifier"), userId);
			}
		}
	}
}
