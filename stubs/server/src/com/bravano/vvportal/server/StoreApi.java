/*
 * Part of the portal server stand-in (see PortalServer): the book store's recommend and discover
 * pages and their series' details. data/store/store.json holds each page's channels by page type;
 * their series name books of the catalogue (data/books/catalogue.json); its offers put a price on
 * a book (charge 3: bought before reading), as the shelf's do.
 */
package com.bravano.vvportal.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;

public final class StoreApi {

	static final String STORE = "store/store.json";

	private StoreApi() {
	}

	public static void register(final PortalServer server) {
		// A store page's channels, in the book set's form; each book as the asking user may open it.
		server.api("getBookStoreData", form -> {
			if (!server.knowsApp(form)) return PortalServer.fail(PortalServer.STATUS_BAD_TOKEN, "unknown app token");
			JSONObject store = server.readJson(STORE);
			JSONArray source = store.getJSONObject("pages").optJSONArray(String.valueOf(form.get("pageType")));
			if (source == null) return PortalServer.fail(PortalServer.STATUS_NOT_FOUND, "no such page");
			JSONArray channels = new JSONArray();
			for (int i = 0; i < source.length(); i++) {
				JSONObject c = source.getJSONObject(i);
				JSONArray series = new JSONArray();
				JSONArray sourceSeries = c.getJSONArray("series");
				for (int j = 0; j < sourceSeries.length(); j++) {
					series.put(series(server, store, sourceSeries.getJSONObject(j), form.get("userId")));
				}
				channels.put(new JSONObject().put("name", c.optString("name")).put("type", c.getInt("type"))
						.put("showInClient", true).put("pageLineCount", 1).put("series", series));
			}
			return PortalServer.ok(new JSONObject().put("channels", channels));
		});

		// A series of the store's pages with its books, how it is sold (bookType 1 when one of its
		// books is bought before reading, else 0) and whether the user bought it.
		server.api("getSeriesDetail", form -> {
			if (!server.knowsApp(form)) return PortalServer.fail(PortalServer.STATUS_BAD_TOKEN, "unknown app token");
			JSONObject store = server.readJson(STORE);
			JSONObject source = findSeries(server, form.get("itemId"));
			if (source == null) return PortalServer.fail(PortalServer.STATUS_NOT_FOUND, "no such series");
			JSONObject series = series(server, store, source, form.get("userId"));
			int bookType = 0;
			JSONArray books = series.getJSONArray("books");
			for (int k = 0; k < books.length(); k++) if (books.getJSONObject(k).getInt("charge") == 3) bookType = 1;
			series.put("sourceType", 2).put("bookType", bookType)
					.put("purchased", server.bought(form.get("userId"), series.getInt("id"), 2));
			return PortalServer.ok(new JSONObject().put("series", series));
		});
	}

	/** The series of the store's pages with the id, or null. */
	static JSONObject findSeries(PortalServer server, String id) throws IOException, JSONException {
		JSONObject pages = server.readJson(STORE).getJSONObject("pages");
		for (Iterator<String> it = pages.keys(); it.hasNext(); ) {
			JSONArray channels = pages.getJSONArray(it.next());
			for (int i = 0; i < channels.length(); i++) {
				JSONArray sourceSeries = channels.getJSONObject(i).getJSONArray("series");
				for (int j = 0; j < sourceSeries.length(); j++) {
					if (String.valueOf(sourceSeries.getJSONObject(j).getInt("id")).equals(id)) return sourceSeries.getJSONObject(j);
				}
			}
		}
		return null;
	}

	/** The series with the catalogue's books it names, each as the user may open it (with its offer). */
	private static JSONObject series(PortalServer server, JSONObject store, JSONObject s, String userId) throws IOException, JSONException {
		JSONObject offers = store.optJSONObject("offers") == null ? new JSONObject() : store.getJSONObject("offers");
		JSONArray catalogue = server.readJson(BookApi.CATALOGUE).getJSONArray("books");
		JSONArray books = new JSONArray();
		JSONArray ids = s.getJSONArray("books");
		for (int k = 0; k < ids.length(); k++) {
			for (int b = 0; b < catalogue.length(); b++) {
				JSONObject book = catalogue.getJSONObject(b);
				if (book.getInt("book_id") != ids.getInt(k)) continue;
				JSONObject offer = offers.optJSONObject(String.valueOf(ids.getInt(k)));
				if (offer == null) offer = new JSONObject();
				int charge = offer.optInt("charge", book.optInt("charge"));
				boolean payed = charge != 3 && charge != 2 || server.bought(userId, ids.getInt(k), 1) || server.bought(userId, s.getInt("id"), 2);
				books.put(new JSONObject().put("id", ids.getInt(k)).put("type", book.optInt("book_type"))
						.put("name", book.optString("name")).put("intro", book.optString("intro"))
						.put("author", book.optString("author")).put("cover", book.optString("cover"))
						.put("charge", charge).put("payed", payed ? 2 : 1)
						.put("trialPage", offer.optInt("trialPage", book.optInt("book_trial")))
						.put("price", offer.optDouble("price", 0)).put("oriPrice", offer.optDouble("oriPrice", 0))
						.put("companyId", book.optInt("company_id")).put("companyIdentifier", book.optString("company_identifier"))
						.put("identifier", book.optString("book_identifier")));
			}
		}
		return new JSONObject().put("id", s.getInt("id")).put("name", s.optString("name"))
				.put("identifier", s.optString("identifier")).put("companyId", 1)
				.put("companyIdentifier", "bravano").put("books", books);
	}
}
