/*
 * Part of the portal server stand-in (see PortalServer): the bookshelf's book sets and the scanned
 * codes. Both come from data/shelf/bookset.json: its channels name series of the catalogue's books
 * (data/books/catalogue.json), its offers put a price on a book (charge 3: bought before reading;
 * 2: for members only), its codes say what a scanned text opens or activates (a book, or a series
 * of the store's pages).
 */
package com.bravano.vvportal.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;

public final class ShelfApi {

	static final String SHELF = "shelf/bookset.json";

	private ShelfApi() {
	}

	public static void register(final PortalServer server) {
		// The book-set page's channels, each book as the asking user may open it.
		server.api("getBookSetData", form -> {
			if (!server.knowsApp(form)) return PortalServer.fail(PortalServer.STATUS_BAD_TOKEN, "unknown app token");
			JSONObject shelf = server.readJson(SHELF);
			JSONArray channels = new JSONArray();
			JSONArray source = shelf.getJSONArray("channels");
			for (int i = 0; i < source.length(); i++) {
				JSONObject c = source.getJSONObject(i);
				JSONArray series = new JSONArray();
				JSONArray sourceSeries = c.getJSONArray("series");
				for (int j = 0; j < sourceSeries.length(); j++) {
					JSONObject s = sourceSeries.getJSONObject(j);
					JSONArray books = new JSONArray();
					JSONArray ids = s.getJSONArray("books");
					for (int k = 0; k < ids.length(); k++) {
						JSONObject book = book(server, shelf, ids.getInt(k), form.get("userId"));
						if (book != null) books.put(book);
					}
					series.put(new JSONObject().put("id", s.getInt("id")).put("name", s.optString("name"))
							.put("identifier", s.optString("identifier")).put("companyId", 1)
							.put("companyIdentifier", "bravano").put("books", books));
				}
				channels.put(new JSONObject().put("name", c.optString("name")).put("type", c.getInt("type"))
						.put("showInClient", c.optBoolean("showInClient", true))
						.put("pageLineCount", c.optInt("pageLineCount", 1)).put("series", series));
			}
			return PortalServer.ok(new JSONObject().put("channels", channels));
		});

		// What a scanned text is: one of the portal's codes, or nothing (4004).
		server.api("parseQR", form -> {
			if (!server.knowsApp(form)) return PortalServer.fail(PortalServer.STATUS_BAD_TOKEN, "unknown app token");
			JSONObject code = server.readJson(SHELF).getJSONObject("codes").optJSONObject(String.valueOf(form.get("code")));
			if (code == null) return PortalServer.fail(PortalServer.STATUS_NOT_FOUND, "unknown code");
			if (code.optInt("itemType") == 2) {
				// A series of the store's pages.
				JSONObject series = StoreApi.findSeries(server, String.valueOf(code.getInt("itemId")));
				if (series == null) return PortalServer.fail(PortalServer.STATUS_NOT_FOUND, "no such item");
				return PortalServer.ok(new JSONObject().put("qr", new JSONObject(code.toString()).put("companyId", 1)
						.put("companyIdentifier", "bravano").put("itemIdentifier", series.getString("identifier"))));
			}
			JSONObject book = findCatalogueBook(server, code.getInt("itemId"));
			if (book == null) return PortalServer.fail(PortalServer.STATUS_NOT_FOUND, "no such item");
			JSONObject qr = new JSONObject(code.toString()).put("companyId", book.getInt("company_id"))
					.put("companyIdentifier", book.getString("company_identifier"))
					.put("itemIdentifier", book.getString("book_identifier"));
			return PortalServer.ok(new JSONObject().put("qr", qr));
		});

		// An activation code gives the user its item, once: a second time answers 4005.
		server.api("activate", form -> {
			if (!server.knowsApp(form)) return PortalServer.fail(PortalServer.STATUS_BAD_TOKEN, "unknown app token");
			int itemId = parseInt(form.get("itemId"));
			JSONObject book = findCatalogueBook(server, itemId);
			if (book == null) return PortalServer.fail(PortalServer.STATUS_NOT_FOUND, "no such item");
			if (!server.addPurchase(form.get("userId"), itemId, parseInt(form.get("itemType")), book.optString("name"))) {
				return PortalServer.fail(4005, "already activated");
			}
			return PortalServer.ok(new JSONObject());
		});

		// A code's item, as the asking user may open it.
		server.api("getItem", form -> {
			if (!server.knowsApp(form)) return PortalServer.fail(PortalServer.STATUS_BAD_TOKEN, "unknown app token");
			if ("2".equals(form.get("itemType"))) {
				return StoreApi.findSeries(server, form.get("itemId")) == null
						? PortalServer.fail(PortalServer.STATUS_NOT_FOUND, "no such item") : PortalServer.ok(new JSONObject());
			}
			JSONObject book = book(server, server.readJson(SHELF), parseInt(form.get("itemId")), form.get("userId"));
			if (book == null) return PortalServer.fail(PortalServer.STATUS_NOT_FOUND, "no such item");
			return PortalServer.ok(new JSONObject().put("book", book));
		});
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static JSONObject findCatalogueBook(PortalServer server, int id) throws IOException, JSONException {
		JSONArray books = server.readJson(BookApi.CATALOGUE).getJSONArray("books");
		for (int i = 0; i < books.length(); i++) {
			if (books.getJSONObject(i).getInt("book_id") == id) return books.getJSONObject(i);
		}
		return null;
	}

	/**
	 * The catalogue's book with the shelf's offer; payed 2 when the user may read it all: free, bought
	 * (alone or in a series), or for members and the user is one; else 1.
	 */
	private static JSONObject book(PortalServer server, JSONObject shelf, int id, String userId) throws IOException, JSONException {
		JSONObject b = findCatalogueBook(server, id);
		if (b == null) return null;
		JSONObject offer = shelf.getJSONObject("offers").optJSONObject(String.valueOf(id));
		int charge = offer != null ? offer.optInt("charge", b.optInt("charge")) : b.optInt("charge");
		boolean payed = charge != 3 && charge != 2 || server.bought(userId, id, 1) || inBoughtSeries(server, shelf, id, userId)
				|| charge == 2 && isAccount(server, userId);
		return new JSONObject().put("id", id).put("type", b.optInt("book_type")).put("name", b.optString("name"))
				.put("intro", b.optString("intro")).put("author", b.optString("author")).put("cover", b.optString("cover"))
				.put("charge", charge).put("payed", payed ? 2 : 1)
				.put("trialPage", offer != null ? offer.optInt("trialPage", b.optInt("book_trial")) : b.optInt("book_trial"))
				.put("price", offer != null ? offer.optDouble("price", 0) : 0)
				.put("oriPrice", offer != null ? offer.optDouble("oriPrice", 0) : 0)
				.put("companyId", b.optInt("company_id")).put("companyIdentifier", b.optString("company_identifier"))
				.put("identifier", b.optString("book_identifier"));
	}

	private static boolean inBoughtSeries(PortalServer server, JSONObject shelf, int bookId, String userId) throws JSONException {
		JSONArray channels = shelf.getJSONArray("channels");
		for (int i = 0; i < channels.length(); i++) {
			JSONArray series = channels.getJSONObject(i).getJSONArray("series");
			for (int j = 0; j < series.length(); j++) {
				JSONObject s = series.getJSONObject(j);
				JSONArray books = s.getJSONArray("books");
				for (int k = 0; k < books.length(); k++) {
					if (books.getInt(k) == bookId && server.bought(userId, s.getInt("id"), 2)) return true;
				}
			}
		}
		return false;
	}

	private static boolean isAccount(PortalServer server, String userId) throws IOException, JSONException {
		JSONObject accounts = server.readJson("accounts.json");
		for (Iterator<String> it = accounts.keys(); it.hasNext(); ) {
			if (String.valueOf(accounts.getJSONObject(it.next()).getInt("id")).equals(userId)) return true;
		}
		return false;
	}
}
