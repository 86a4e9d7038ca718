/*
 * Part of the portal server stand-in (see PortalServer): the book store's recommend and discover
 * pages. data/store/store.json holds each page's channels by page type; their series name books of
 * the catalogue (data/books/catalogue.json); its offers put a price on a book (charge 3: bought
 * before reading), as the shelf's do.
 */
package com.bravano.vvportal.server;

import org.json.JSONArray;
import org.json.JSONObject;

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
			JSONObject offers = store.optJSONObject("offers") == null ? new JSONObject() : store.getJSONObject("offers");
			if (source == null) return PortalServer.fail(PortalServer.STATUS_NOT_FOUND, "no such page");
			JSONArray catalogue = server.readJson(BookApi.CATALOGUE).getJSONArray("books");
			JSONArray channels = new JSONArray();
			for (int i = 0; i < source.length(); i++) {
				JSONObject c = source.getJSONObject(i);
				JSONArray series = new JSONArray();
				JSONArray sourceSeries = c.getJSONArray("series");
				for (int j = 0; j < sourceSeries.length(); j++) {
					JSONObject s = sourceSeries.getJSONObject(j);
					JSONArray books = new JSONArray();
					JSONArray ids = s.getJSONArray("books");
					for (int k = 0; k < ids.length(); k++) {
						for (int b = 0; b < catalogue.length(); b++) {
							JSONObject book = catalogue.getJSONObject(b);
							if (book.getInt("book_id") != ids.getInt(k)) continue;
							JSONObject offer = offers.optJSONObject(String.valueOf(ids.getInt(k)));
							if (offer == null) offer = new JSONObject();
							int charge = offer.optInt("charge", book.optInt("charge"));
							boolean payed = charge != 3 && charge != 2 || server.bought(form.get("userId"), ids.getInt(k), 1);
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
					series.put(new JSONObject().put("id", s.getInt("id")).put("name", s.optString("name"))
							.put("identifier", s.optString("identifier")).put("companyId", 1)
							.put("companyIdentifier", "bravano").put("books", books));
				}
				channels.put(new JSONObject().put("name", c.optString("name")).put("type", c.getInt("type"))
						.put("showInClient", true).put("pageLineCount", 1).put("series", series));
			}
			return PortalServer.ok(new JSONObject().put("channels", channels));
		});
	}
}
