/*
 * Part of the portal server stand-in (see PortalServer): the course player's files. A course is
 * data/course/course<id>.json (its charge, trial lesson count, free lessons and lessons); its media
 * lie under data/course/files and are served by GET /course/<path>, lesson and trial media
 * encrypted (AES, the MD5 of data/course/media.json's mediaKey, the key the app's DemoTool gives),
 * subtitles plain.
 */
package com.bravano.vvportal.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CourseApi {

	private CourseApi() {
	}

	public static void register(final PortalServer server) {
		// The lesson files the user may have: all lessons of a bought or free course, else the trial
		// and free lessons and the lessons the user bought. Asking for one locked lesson fails.
		server.api("getLessonFiles", form -> {
			File data = new File(server.dataDir(), "course/course" + form.get("courseId") + ".json");
			if (!data.isFile()) return PortalServer.fail(PortalServer.STATUS_NOT_FOUND, "no such course");
			JSONObject course = server.readJson("course/" + data.getName());
			int charge = course.optInt("charge");
			boolean all = charge != 2 && charge != 3 || server.bought(form.get("userId"), course.getInt("id"), 1);
			String paid = server.paidLessonIds(form.get("userId"), course.getInt("id")).toString();
			String asked = form.get("lessonNo");
			JSONArray open = new JSONArray();
			JSONArray lessons = course.getJSONArray("lessons");
			for (int i = 0; i < lessons.length(); i++) {
				JSONObject l = lessons.getJSONObject(i);
				int no = l.getInt("lessonNo");
				if (asked != null && !asked.equals(String.valueOf(no))) continue;
				boolean free = course.getJSONArray("freeLessonIds").toString().contains("\"" + l.getInt("id") + "\"");
				if (all || no <= course.getInt("trialLessonCount") || free || paid.contains("\"" + l.getInt("id") + "\"")) {
					open.put(new JSONObject().put("lessonNo", no).put("fileUrl", l.getString("fileUrl")));
				}
			}
			if (asked != null && open.length() == 0) return PortalServer.fail(4003, "lesson locked");
			return PortalServer.ok(new JSONObject().put("lessons", open));
		});
		server.context("/course/", ex -> serve(server, ex));
	}

	private static void serve(PortalServer server, HttpExchange ex) throws IOException {
		try {
			String path = URLDecoder.decode(ex.getRequestURI().getPath(), "UTF-8").substring("/course/".length());
			File root = new File(server.dataDir(), "course/files").getCanonicalFile();
			File file = new File(root, path).getCanonicalFile();
			if (!file.getPath().startsWith(root.getPath()) || !file.isFile()) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			if (!path.startsWith("subtitle/")) {
				String key = server.readJson("course/media.json").getString("mediaKey");
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"));
				body = cipher.doFinal(body);
			}
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		} catch (Exception e) {
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}
}
