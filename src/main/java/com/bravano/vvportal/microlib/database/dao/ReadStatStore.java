/*
 * Stores a member's reading counters for a library as one JSON object under the key
 * stat/<bookId>/<userId> in the session's key store. When no record exists, load creates one with
 * startTime set to the current epoch second and stores it. save overwrites the record of the
 * member who is signed in. Both directions use the same seven field names, which toJson writes and
 * load reads back.
 */
package com.bravano.vvportal.microlib.database.dao;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.helper.session.DbSession;
import com.bravano.vvportal.database.helper.session.DbSessionManager;
import com.bravano.vvportal.microlib.model.ReadStat;

import org.json.JSONException;
import org.json.JSONObject;

/** A member's read counts of a library (ml_cache key stat/book/member); the first load starts the count now. */
public class ReadStatStore {

	private static ReadStatStore instance;

	public static synchronized ReadStatStore getInstance() {
		if (instance == null) instance = new ReadStatStore();
		return instance;
	}

	public ReadStat load(int bookId, String bookIdf, int userId) throws JSONException {
		DbSession s = DbSessionManager.getInstance().openSession();
		try {
			String json = s.get("stat/" + bookId + "/" + userId);
			ReadStat stat = new ReadStat();
			if (json == null) {
				// This is seconds since the epoch, cast to int; the other counters are stored as a
				// new ReadStat leaves them.
				stat.startTime = (int) (System.currentTimeMillis() / 1000);
				// Storing the record now fixes startTime, so later loads return the same start
				// instead of a new one on each call.
				s.put("stat/" + bookId + "/" + userId, toJson(stat).toString());
				return stat;
			}
			JSONObject o = new JSONObject(json);
			// getInt throws when any field is missing, and load passes the JSONException on to its
			// caller.
			stat.startTime = o.getInt("startTime");
			stat.sectionTotalCount = o.getInt("sectionTotalCount");
			stat.itemTotalCount = o.getInt("itemTotalCount");
			stat.sectionDailyCount = o.getInt("sectionDailyCount");
			stat.itemDailyCount = o.getInt("itemDailyCount");
			stat.sectionDailyTime = o.getInt("sectionDailyTime");
			stat.itemDailyTime = o.getInt("itemDailyTime");
			return stat;
		} finally {
			DbSessionManager.getInstance().closeSession();
		}
	}

	/** Saves the counts for the signed-in member. */
	public void save(int bookId, String bookIdf, ReadStat stat, boolean isSection) {
		DbSession s = DbSessionManager.getInstance().openSession();
		try {
			// The key uses the signed-in member's id, so a load with that member's id reads this
			// record back.
			s.put("stat/" + bookId + "/" + MyApplication.instance.member.id, toJson(stat).toString());
		} catch (JSONException e) {
			// A JSON failure here becomes an unchecked exception, whereas load hands JSONException
			// to its caller.
			throw new IllegalStateException(e);
		} finally {
			DbSessionManager.getInstance().closeSession();
		}
	}

	private static JSONObject toJson(ReadStat stat) throws JSONException {
		return new JSONObject().put("startTime", stat.startTime)
				.put("sectionTotalCount", stat.sectionTotalCount).put("itemTotalCount", stat.itemTotalCount)
				.put("sectionDailyCount", stat.sectionDailyCount).put("itemDailyCount", stat.itemDailyCount)
				.put("sectionDailyTime", stat.sectionDailyTime).put("itemDailyTime", stat.itemDailyTime);
	}
}
