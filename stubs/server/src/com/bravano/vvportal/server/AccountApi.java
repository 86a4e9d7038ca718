/*
 * Part of the portal server stand-in (see PortalServer): a member's account pages. The purchase
 * records come from data/account/records.json (by member id); the study report is the page
 * data/files/report/study_report.html, asked for with the member's id.
 */
package com.bravano.vvportal.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

public final class AccountApi {

	static final String RECORDS = "account/records.json";

	private AccountApi() {
	}

	public static void register(final PortalServer server) {
		// The member's purchase records, newest first as stored; none for a member without any.
		server.api("getPurchaseRecords", form -> {
			if (!server.knowsApp(form)) return PortalServer.fail(PortalServer.STATUS_BAD_TOKEN, "unknown app token");
			JSONArray records = server.readJson(RECORDS).optJSONArray(String.valueOf(form.get("userId")));
			return PortalServer.ok(new JSONObject().put("order", new JSONObject().put("records", records == null ? new JSONArray() : records)));
		});

		// The address of the member's study report page.
		server.api("getStudyReport", form -> {
			if (!server.knowsApp(form)) return PortalServer.fail(PortalServer.STATUS_BAD_TOKEN, "unknown app token");
			String userId = form.get("userId");
			if (userId == null || userId.isEmpty()) return PortalServer.fail(PortalServer.STATUS_NOT_FOUND, "no member");
			return PortalServer.ok(new JSONObject().put("url",
					server.baseUrl() + "/files/report/study_report.html?userId=" + URLEncoder.encode(userId, "UTF-8")));
		});
	}
}
