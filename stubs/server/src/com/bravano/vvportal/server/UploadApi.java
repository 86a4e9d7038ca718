/*
 * Part of the portal server stand-in (see PortalServer): what the app sends up, and the service
 * pages' info. POST /upload/statistic and /upload/crashlog take a multipart form with the fields
 * name (the zip's base name), key (the key file: the zip's password without the app's secret
 * suffix) and file (the zip), the way the statistic and crash-log services send them; the api
 * postStudyTime takes the study-time records (form field data: {"ht":{header},"st":[events]}).
 * Each is kept in memory for as long as the server runs (received, studyTimes). The api
 * getServiceInfo answers a service's info from data/service/services.json.
 */
package com.bravano.vvportal.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class UploadApi {

	/** One uploaded zip: its kind (statistic or crashlog), base name, key and bytes. */
	public static final class Upload {
		public final String kind;
		public final String name;
		public final String key;
		public final byte[] zip;

		Upload(String kind, String name, String key, byte[] zip) {
			this.kind = kind;
			this.name = name;
			this.key = key;
			this.zip = zip;
		}
	}

	private static final Map<PortalServer, UploadApi> APIS = Collections.synchronizedMap(new WeakHashMap<>());

	private final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());
	private final List<JSONObject> studyTimes = Collections.synchronizedList(new ArrayList<>());

	private UploadApi() {
	}

	public static void register(final PortalServer server) {
		final UploadApi api = new UploadApi();
		APIS.put(server, api);
		for (final String kind : Arrays.asList("statistic", "crashlog")) {
			server.context("/upload/" + kind, ex -> api.receive(kind, ex));
		}
		server.api("postStudyTime", form -> {
			JSONObject data = new JSONObject(form.get("data"));
			if (data.optJSONObject("ht") == null || data.optJSONArray("st") == null) {
				return PortalServer.fail(400, "ht and st expected");
			}
			api.studyTimes.add(data);
			return PortalServer.ok(new JSONObject());
		});
		server.api("getServiceInfo", form -> {
			JSONArray services = server.readJson("service/services.json").getJSONArray("services");
			for (int i = 0; i < services.length(); i++) {
				JSONObject service = services.getJSONObject(i);
				if (String.valueOf(service.getInt("id")).equals(form.get("serviceId"))) {
					return PortalServer.ok(new JSONObject().put("service", service));
				}
			}
			return PortalServer.fail(PortalServer.STATUS_NOT_FOUND, "no such service");
		});
	}

	/** The zips the server took, in order of arrival. */
	public static List<Upload> received(PortalServer server) {
		return new ArrayList<>(APIS.get(server).uploads);
	}

	/** The study-time uploads the server took. */
	public static List<JSONObject> studyTimes(PortalServer server) {
		return new ArrayList<>(APIS.get(server).studyTimes);
	}

	private void receive(String kind, HttpExchange ex) throws IOException {
		int code = 400;
		String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		int b = contentType.indexOf("boundary=");
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		if ("POST".equals(ex.getRequestMethod()) && b >= 0) {
			Map<String, byte[]> parts = parseMultipart(body, contentType.substring(b + "boundary=".length()));
			if (parts.containsKey("name") && parts.containsKey("key") && parts.containsKey("file")) {
				uploads.add(new Upload(kind, new String(parts.get("name"), StandardCharsets.UTF_8),
						new String(parts.get("key"), StandardCharsets.UTF_8), parts.get("file")));
				code = 200;
			}
		}
		byte[] answer = (code == 200 ? "{\"status\":1}" : "{\"status\":400}").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, answer.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(answer);
		}
	}

	/** The parts of a multipart/form-data body by field name. */
	private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
		Map<String, byte[]> parts = new HashMap<>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delimiter, start);
			if (headEnd < 0 || next < 0) break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int n = head.indexOf("name=\"");
			if (n >= 0) {
				String name = head.substring(n + 6, head.indexOf('"', n + 6));
				// The content runs to the CRLF before the next delimiter.
				parts.put(name, Arrays.copyOfRange(body, headEnd + 4, next - 2));
			}
			pos = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
