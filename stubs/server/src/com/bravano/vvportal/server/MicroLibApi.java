/*
 * Part of the portal server stand-in (see PortalServer): the micro libraries. Everything comes from
 * data/microlib/library.json: the origins of the libraries of a type with their books (a book's
 * payed follows the member's purchases), and per library its pages, page blocks and settings,
 * category tree, items (with their categories, group and content), groups and the members'
 * favourites. Search matches the keyword in an item's title or description; the content of a
 * charged library goes to a member who bought it only.
 */
package com.bravano.vvportal.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

public final class MicroLibApi {

	private final PortalServer server;

	private MicroLibApi(PortalServer server) {
		this.server = server;
	}

	public static void register(PortalServer server) {
		MicroLibApi api = new MicroLibApi(server);
		server.api("getMicroLibDetail", form -> api.known(form) ? api.detail(form) : api.unknown());
		server.api("getMicroLibInteraction", form -> api.known(form) ? PortalServer.ok(new JSONObject()
				.put("interactions", api.interactions(form.get("userId")))) : api.unknown());
		server.api("getMicroLibPages", form -> api.withLib(form, lib -> PortalServer.ok(new JSONObject().put("pages", lib.getJSONArray("pages")))));
		server.api("getMicroLibPage", form -> api.withLib(form, lib -> {
			JSONArray blocks = lib.getJSONObject("blocks").optJSONArray(String.valueOf(form.get("pageId")));
			if (blocks == null) return PortalServer.fail(PortalServer.STATUS_NOT_FOUND, "no such page");
			return PortalServer.ok(new JSONObject().put("blocks", blocks).put("config", lib.getJSONObject("config")));
		}));
		server.api("getMicroLibCates", form -> api.withLib(form, lib -> PortalServer.ok(new JSONObject().put("cates", lib.getJSONArray("cates")))));
		server.api("getMicroLibCateItems", form -> api.withLib(form, lib -> api.cateItems(lib, form)));
		server.api("getMicroLibItem", form -> api.withLib(form, lib -> api.item(lib, form)));
		server.api("getMicroLibGroup", form -> api.withLib(form, lib -> api.group(lib, form)));
		server.api("searchMicroLib", form -> api.withLib(form, lib -> api.search(lib, form)));
	}

	private interface LibHandler {
		String handle(JSONObject lib) throws Exception;
	}

	private boolean known(Map<String, String> form) {
		return server.knowsApp(form);
	}

	private String unknown() throws Exception {
		return PortalServer.fail(PortalServer.STATUS_BAD_TOKEN, "unknown app token");
	}

	private JSONObject data() throws Exception {
		return server.readJson("microlib/library.json");
	}

	private String withLib(Map<String, String> form, LibHandler handler) throws Exception {
		if (!known(form)) return unknown();
		JSONObject lib = data().getJSONObject("libraries").optJSONObject(String.valueOf(form.get("bookId")));
		if (lib == null) return PortalServer.fail(PortalServer.STATUS_NOT_FOUND, "no such library");
		return handler.handle(lib);
	}

	private String detail(Map<String, String> form) throws Exception {
		JSONArray origins = data().getJSONObject("origins").optJSONArray(String.valueOf(form.get("libType")));
		if (origins == null) return PortalServer.fail(PortalServer.STATUS_NOT_FOUND, "no libraries of this type");
		for (int i = 0; i < origins.length(); i++) {
			JSONArray sources = origins.getJSONObject(i).getJSONArray("sources");
			for (int j = 0; j < sources.length(); j++) {
				JSONArray books = sources.getJSONObject(j).getJSONArray("books");
				for (int k = 0; k < books.length(); k++) {
					JSONObject book = books.getJSONObject(k);
					book.put("payed", server.bought(form.get("userId"), book.getInt("id"), book.getInt("type")) ? 2 : 1);
				}
			}
		}
		return PortalServer.ok(new JSONObject().put("origins", origins));
	}

	private JSONArray interactions(String userId) throws Exception {
		JSONArray answer = new JSONArray();
		JSONObject libraries = data().getJSONObject("libraries");
		for (java.util.Iterator<String> ids = libraries.keys(); ids.hasNext(); ) {
			String bookId = ids.next();
			JSONObject lib = libraries.getJSONObject(bookId);
			JSONArray favIds = lib.getJSONObject("favorites").optJSONArray(String.valueOf(userId));
			if (favIds == null) continue;
			JSONArray favs = new JSONArray();
			for (int i = 0; i < favIds.length(); i++) favs.put(listed(itemById(lib, favIds.getInt(i))));
			answer.put(new JSONObject().put("bookId", Integer.parseInt(bookId)).put("identifier", lib.getString("identifier")).put("favorites", favs));
		}
		return answer;
	}

	private static JSONObject itemById(JSONObject lib, int id) throws org.json.JSONException {
		JSONArray items = lib.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getInt("id") == id) return items.getJSONObject(i);
		return null;
	}

	/** An item as lists show it: without its content. */
	private static JSONObject listed(JSONObject item) throws org.json.JSONException {
		JSONObject copy = new JSONObject(item.toString());
		copy.remove("content");
		copy.remove("cates");
		return copy;
	}

	private static int number(Map<String, String> form, String key, int fallback) {
		try {
			return Integer.parseInt(form.get(key));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** The page (from 1) of the items, with the page count. */
	private static JSONObject page(JSONArray all, Map<String, String> form) throws org.json.JSONException {
		int page = Math.max(1, number(form, "page", 1));
		int size = Math.max(1, number(form, "pageSize", 20));
		JSONArray items = new JSONArray();
		for (int i = (page - 1) * size; i < Math.min(all.length(), page * size); i++) items.put(listed(all.getJSONObject(i)));
		return new JSONObject().put("items", items).put("page", page).put("pageCount", (all.length() + size - 1) / size);
	}

	private String cateItems(JSONObject lib, Map<String, String> form) throws Exception {
		int cateId = number(form, "cateId", -1);
		JSONArray all = new JSONArray();
		JSONArray items = lib.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONArray cates = items.getJSONObject(i).getJSONArray("cates");
			for (int j = 0; j < cates.length(); j++) if (cates.getInt(j) == cateId) all.put(items.getJSONObject(i));
		}
		return PortalServer.ok(page(all, form));
	}

	private String item(JSONObject lib, Map<String, String> form) throws Exception {
		JSONObject item = itemById(lib, number(form, "itemId", -1));
		if (item == null) return PortalServer.fail(PortalServer.STATUS_NOT_FOUND, "no such item");
		if (lib.getInt("charge") != 0 && !server.bought(form.get("userId"), number(form, "bookId", -1), lib.getInt("type"))) {
			return PortalServer.fail(PortalServer.STATUS_NOT_FOUND, "not bought");
		}
		return PortalServer.ok(new JSONObject().put("item", item));
	}

	private String group(JSONObject lib, Map<String, String> form) throws Exception {
		JSONArray groups = lib.getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			JSONObject group = groups.getJSONObject(i);
			if (String.valueOf(group.getInt("id")).equals(form.get("groupId"))) {
				JSONArray all = new JSONArray();
				JSONArray ids = group.getJSONArray("items");
				for (int j = 0; j < ids.length(); j++) all.put(itemById(lib, ids.getInt(j)));
				JSONObject page = page(all, form);
				JSONObject answer = new JSONObject(group.toString()).put("items", page.getJSONArray("items"));
				return PortalServer.ok(new JSONObject().put("group", answer).put("page", page.getInt("page")));
			}
		}
		return PortalServer.fail(PortalServer.STATUS_NOT_FOUND, "no such group");
	}

	/** A search tab names its category as the search component shows it: the key of that name (else the name itself). */
	private static String categoryKey(JSONObject lib, int componentId, String name) throws org.json.JSONException {
		if (name == null || name.isEmpty()) return name;
		JSONObject blocks = lib.getJSONObject("blocks");
		for (java.util.Iterator<String> pages = blocks.keys(); pages.hasNext(); ) {
			JSONArray page = blocks.getJSONArray(pages.next());
			for (int i = 0; i < page.length(); i++) {
				JSONArray components = page.getJSONObject(i).optJSONArray("components");
				for (int j = 0; components != null && j < components.length(); j++) {
					JSONObject names = components.getJSONObject(j).optJSONObject("categoryNames");
					if (components.getJSONObject(j).optInt("id") != componentId || names == null) continue;
					for (java.util.Iterator<String> keys = names.keys(); keys.hasNext(); ) {
						String key = keys.next();
						if (name.equals(names.getString(key))) return key;
					}
				}
			}
		}
		return name;
	}

	private String search(JSONObject lib, Map<String, String> form) throws Exception {
		String keyword = String.valueOf(form.get("keyword")).toLowerCase();
		String category = categoryKey(lib, number(form, "componentId", -1), form.get("category"));
		JSONArray all = new JSONArray();
		JSONArray items = lib.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			boolean inCategory = category == null || category.isEmpty() || category.equals(item.optString("category"));
			String text = (item.optString("title") + " " + item.optString("desc")).toLowerCase();
			if (inCategory && !keyword.isEmpty() && text.contains(keyword)) all.put(item);
		}
		return PortalServer.ok(page(all, form));
	}
}
