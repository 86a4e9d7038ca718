/*
 * Part of the portal server stand-in (see PortalServer): a course's detail page (a special).
 * data/special/specials.json holds each special by its course id; the answer marks the course
 * bought (payed 2) when the user bought it, and lists the lessons the user bought (paidLessonIds).
 */
package com.bravano.vvportal.server;

import org.json.JSONObject;

public final class SpecialApi {

	private SpecialApi() {
	}

	public static void register(final PortalServer server) {
		server.api("getSpecialDetail", form -> {
			if (!server.knowsApp(form)) return PortalServer.fail(PortalServer.STATUS_BAD_TOKEN, "unknown app");
			JSONObject special = server.readJson("special/specials.json").optJSONObject(String.valueOf(form.get("bookId")));
			if (special == null) return PortalServer.fail(PortalServer.STATUS_NOT_FOUND, "no such course");
			JSONObject course = special.getJSONObject("course");
			course.put("payed", server.bought(form.get("userId"), course.getInt("id"), 1) ? 2 : 0);
			course.put("paidLessonIds", server.paidLessonIds(form.get("userId"), course.getInt("id")));
			return PortalServer.ok(new JSONObject().put("special", special));
		});
	}
}
