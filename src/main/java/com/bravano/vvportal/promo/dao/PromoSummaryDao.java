/*
 * Keeps one JSON object for each member in the DbSession's key-value store. The summary sits under
 * "summary", and RecommendRecordDao and its subclass read their record lists from the same object.
 * key and read are package-visible so those DAOs share this entry.
 */
package com.bravano.vvportal.promo.dao;

import com.bravano.vvportal.database.helper.session.DbSession;
import com.bravano.vvportal.promo.model.PromoSummary;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The promo data the portal last sent for a member, stored whole (summary and records) in the
 * database's cache under "promo_&lt;member id&gt;". A member without stored data has a zero summary.
 */
public class PromoSummaryDao {

	private static final PromoSummaryDao INSTANCE = new PromoSummaryDao();

	public static PromoSummaryDao getInstance() {
		return INSTANCE;
	}

	static String key(int memberId) {
		return "promo_" + memberId;
	}

	static JSONObject read(DbSession session, int memberId) throws JSONException {
		String json = session.get(key(memberId));
		// With no stored entry the result is an empty object, so callers see absent fields instead
		// of null; stored text that is not JSON throws.
		return json == null ? new JSONObject() : new JSONObject(json);
	}

	public void save(DbSession session, int memberId, JSONObject data) {
		// Overwrites the member's whole entry, summary and lists alike.
		session.put(key(memberId), data.toString());
	}

	public PromoSummary querySummary(DbSession session, int memberId) throws JSONException {
		JSONObject json = read(session, memberId).optJSONObject("summary");
		PromoSummary summary = new PromoSummary();
		if (json != null) {
			summary.balance = json.optDouble("balance", 0);
			summary.monthIncome = json.optDouble("monthIncome", 0);
			summary.totalIncome = json.optDouble("totalIncome", 0);
		}
		return summary;
	}

	public void saveSummary(DbSession session, int memberId, PromoSummary summary) throws JSONException {
		// The entry is read, changed and written back, so only "summary" is replaced: {summary,
		// recommends} keeps its recommends list.
		JSONObject data = read(session, memberId);
		data.put("summary", new JSONObject().put("balance", summary.balance)
				.put("monthIncome", summary.monthIncome).put("totalIncome", summary.totalIncome));
		save(session, memberId, data);
	}
}
