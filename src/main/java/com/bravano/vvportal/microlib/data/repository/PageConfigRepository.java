/*
 * Reads a library's page settings from the JSON stored under ml_config_<bookId> into a new
 * PageConfig. Its fields keep the values PageConfig starts with, and only a readable stored object
 * changes them.
 */
package com.bravano.vvportal.microlib.data.repository;

import com.bravano.vvportal.database.helper.session.DbSession;
import com.bravano.vvportal.database.helper.session.DbSessionManager;
import com.bravano.vvportal.microlib.model.PageConfig;

import org.json.JSONException;
import org.json.JSONObject;

/** The stored page settings of a library (CateCache.savePageDetail); all off when none are stored. */
public class PageConfigRepository {

	private static PageConfigRepository instance;

	public static synchronized PageConfigRepository getInstance() {
		if (instance == null) instance = new PageConfigRepository();
		return instance;
	}

	public PageConfig getPageConfig(int bookId) {
		PageConfig config = new PageConfig();
		DbSession session = DbSessionManager.getInstance().openSession();
		try {
			String json = session.get("ml_config_" + bookId);
			if (json != null) {
				// Only this constructor can throw, so an unreadable value leaves the config
				// untouched rather than half filled.
				JSONObject o = new JSONObject(json);
				// optBoolean gives false for a missing key, so a stored object may set one flag
				// and leave the other off.
				config.singlePage = o.optBoolean("singlePage");
				config.enabled = o.optBoolean("enabled");
			}
		} catch (JSONException ignored) {
			// An unreadable setting counts as none.
		} finally {
			DbSessionManager.getInstance().closeSession();
		}
		return config;
	}
}
