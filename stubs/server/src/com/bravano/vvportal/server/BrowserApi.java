/*
 * Part of the portal server stand-in (see PortalServer): what members do with the news items of
 * the browser page. The api newsAction takes action (up or share), newsId, channelId and count (the
 * item's count after the action); each is kept in memory for as long as the server runs.
 */
package com.bravano.vvportal.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class BrowserApi {

	private static final Map<PortalServer, BrowserApi> APIS = Collections.synchronizedMap(new WeakHashMap<>());

	private final List<Map<String, String>> newsActions = Collections.synchronizedList(new ArrayList<>());

	static void register(final PortalServer server) {
		final BrowserApi api = new BrowserApi();
		APIS.put(server, api);
		server.api("newsAction", form -> {
			String action = form.get("action");
			if (!"up".equals(action) && !"share".equals(action) || form.get("newsId") == null) {
				return PortalServer.fail(400, "action up or share and newsId expected");
			}
			api.newsActions.add(new HashMap<>(form));
			return PortalServer.ok(new JSONObject());
		});
	}

	/** The news actions the server took, in order of arrival (their form fields). */
	public static List<Map<String, String>> newsActions(PortalServer server) {
		return new ArrayList<>(APIS.get(server).newsActions);
	}
}
