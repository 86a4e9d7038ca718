/*
 * Reads a library page's blocks from the database session as a JSON array stored under the key
 * ml_page_<bookId>_<pageId>, and turns each element into a CateRequest through
 * CateCache.parseCateRequest. One lazily created instance serves every caller, and each call opens
 * a session and closes it in finally.
 */
package com.bravano.vvportal.microlib.data;

import com.bravano.vvportal.database.helper.session.DbSession;
import com.bravano.vvportal.database.helper.session.DbSessionManager;
import com.bravano.vvportal.entity.CateRequest;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.network.CateCache;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/** The stored blocks of a library page (CateCache.savePageDetail), as a list the page may change. */
public class PageRequestFactory {

	private static PageRequestFactory instance;

	public static synchronized PageRequestFactory getInstance() {
		if (instance == null) instance = new PageRequestFactory();
		return instance;
	}

	/** singlePage keeps the first block only. */
	public List<CateRequest> getPageRequests(int bookId, String bookIdf, int pageId, boolean singlePage) {
		List<CateRequest> list = new ArrayList<>();
		DbSession session = DbSessionManager.getInstance().openSession();
		try {
			// bookIdf takes no part in the key; for bookId 7 and pageId 3 the key is ml_page_7_3.
			String json = session.get("ml_page_" + bookId + "_" + pageId);
			if (json != null) {
				JSONArray array = new JSONArray(json);
				// With singlePage set, the loop stops after index 0, so at most one block comes
				// back even when the array holds several.
				for (int i = 0; i < array.length() && (!singlePage || i < 1); i++) {
					list.add(CateCache.parseCateRequest(array.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			// A malformed entry is logged, and the blocks parsed before it are still returned.
			ErrorLogger.log(e);
		} finally {
			DbSessionManager.getInstance().closeSession();
		}
		return list;
	}
}
