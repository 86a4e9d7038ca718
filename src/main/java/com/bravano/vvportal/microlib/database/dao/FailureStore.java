/*
 * Stores one failure marker for each combination of library type, company, book and check type in
 * the session's key store. The value is bookIdf, or an empty string when bookIdf is null.
 */
package com.bravano.vvportal.microlib.database.dao;

import com.bravano.vvportal.database.helper.session.DbSession;
import com.bravano.vvportal.database.helper.session.DbSessionManager;

/** Records that a library's book could not be had (ml_cache key fail/...), with the time. */
public class FailureStore {

	private static FailureStore instance;

	public static synchronized FailureStore getInstance() {
		if (instance == null) instance = new FailureStore();
		return instance;
	}

	public void recordFailure(int libType, int companyId, int bookId, String bookIdf, int checkType) {
		DbSession s = DbSessionManager.getInstance().openSession();
		try {
			// A repeat failure with the same four numbers writes to the same key; for example, 1,
			// 20, 300 and 2 give the key fail/1/20/300/2.
			s.put("fail/" + libType + "/" + companyId + "/" + bookId + "/" + checkType, bookIdf == null ? "" : bookIdf);
		} finally {
			DbSessionManager.getInstance().closeSession();
		}
	}
}
