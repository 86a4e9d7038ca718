/*
 * Loads a library's page list, stored as a JSON array under ml_pages_<bookId>, and leaves the
 * parsing to CateCache.parsePageInfos. The database session opened here is closed in finally on
 * every path.
 */
package com.bravano.vvportal.microlib.data.repository;

import com.bravano.vvportal.database.helper.session.DbSession;
import com.bravano.vvportal.database.helper.session.DbSessionManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.bean.PageInfo;
import com.bravano.vvportal.network.CateCache;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/** The stored page list of a library (CateCache.savePageList). */
public class PageInfoRepository {

	private static PageInfoRepository instance;

	public static synchronized PageInfoRepository getInstance() {
		if (instance == null) instance = new PageInfoRepository();
		return instance;
	}

	/** Empty when none is stored. */
	public List<PageInfo> getPageInfos(int bookId, String bookIdf) {
		DbSession session = DbSessionManager.getInstance().openSession();
		try {
			String json = session.get("ml_pages_" + bookId);
			// bookIdf is not part of the key. When no value is stored, the result is a new empty
			// list rather than null.
			return json == null ? new ArrayList<>() : CateCache.parsePageInfos(new JSONArray(json));
		} catch (JSONException e) {
			// A malformed array is logged and also gives a new empty list, so callers never
			// receive null.
			ErrorLogger.log(e);
			return new ArrayList<>();
		} finally {
			DbSessionManager.getInstance().closeSession();
		}
	}
}
