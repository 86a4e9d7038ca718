/*
 * Rebuilds a library's category tree from the JSON stored under ml_cates_<bookId>. Each top
 * element becomes a MicroLibCate, and its children arrays, nested to any depth, become CateItem
 * lists through the recursive children helper. Every read opens a database session and closes it
 * in finally.
 */
package com.bravano.vvportal.microlib.data.dao;

import com.bravano.vvportal.database.helper.session.DbSession;
import com.bravano.vvportal.database.helper.session.DbSessionManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.model.CateItem;
import com.bravano.vvportal.microlib.model.MicroLibCate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The stored category tree of a library (CateCache.saveCates): top categories with their levels below. */
public class CateManager {

	private static CateManager instance;

	public static synchronized CateManager getInstance() {
		if (instance == null) instance = new CateManager();
		return instance;
	}

	/** Null when none is stored. */
	public ArrayList<MicroLibCate> getTopCates(int bookId, String bookIdf) {
		DbSession session = DbSessionManager.getInstance().openSession();
		try {
			String json = session.get("ml_cates_" + bookId);
			// When no tree is stored, the result is null rather than an empty list.
			if (json == null) return null;
			JSONArray array = new JSONArray(json);
			ArrayList<MicroLibCate> list = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				MicroLibCate cate = new MicroLibCate();
				// id is required, because getInt throws when it is missing; a missing name gives
				// an empty string instead.
				cate.id = o.getInt("id");
				cate.name = o.optString("name");
				cate.children = children(o.optJSONArray("children"));
				list.add(cate);
			}
			return list;
		} catch (JSONException e) {
			// A parse failure at any depth discards the whole tree and returns null, the same
			// result as when nothing is stored.
			ErrorLogger.log(e);
			return null;
		} finally {
			DbSessionManager.getInstance().closeSession();
		}
	}

	private static List<CateItem> children(JSONArray array) throws JSONException {
		List<CateItem> list = new ArrayList<>();
		// A null array, meaning the key "children" is absent, gives an empty list, so leaf
		// categories carry an empty list rather than null.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			CateItem item = new CateItem();
			item.id = o.getInt("id");
			// optInt gives 0 when parentId is absent.
			item.parentId = o.optInt("parentId");
			item.name = o.optString("name");
			item.children = children(o.optJSONArray("children"));
			list.add(item);
		}
		return list;
	}
}
