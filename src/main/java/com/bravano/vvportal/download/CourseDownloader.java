/*
 * Fetches a course's lesson files on the app's executor: run asks the portal for the file list,
 * then downloadFile fetches each missing file in turn, and send reports start, progress and errors
 * as local broadcasts. A file already on disk is not fetched again but still gets its
 * LessonDownloadOkEvent. Each file is written to a .tmp sibling and renamed into place only when
 * complete, so a partial file never takes the target's name.
 */
package com.bravano.vvportal.download;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.download.event.LessonDownloadOkEvent;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.util.DeviceChecker;
import com.bravano.vvportal.worker.network.RequestWorker;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads a course's lesson files, one after another on the app's executor. The portal's
 * getLessonFiles names the files the member may have (all, or lessonNo's); each is fetched to
 * DeviceChecker.getLessonFile. The lesson_download_* broadcasts (KEY_PARAM_COURSE_ID,
 * KEY_PARAM_LESSON_NO, KEY_PARAM_LESSON_PROGRESS) tell its state, LessonDownloadOkEvent its end.
 */
class CourseDownloader {

	static void download(int courseId, int companyId, int type, int memberId, int lessonNo) {
		MyApplication.instance.executorService.execute(() -> run(courseId, companyId, type, memberId, lessonNo));
	}

	private static void run(int courseId, int companyId, int type, int memberId, int lessonNo) {
		Map<String, String> params = new HashMap<>();
		params.put("courseId", String.valueOf(courseId));
		params.put("companyId", String.valueOf(companyId));
		params.put("type", String.valueOf(type));
		params.put("userId", String.valueOf(memberId));
		// A lessonNo of 0 or below asks for all of the course's lessons.
		if (lessonNo > 0) params.put("lessonNo", String.valueOf(lessonNo));
		JSONArray lessons = null;
		// Any failure of the request or its JSON, or a status other than 1, leaves lessons null.
		try {
			String body = RequestWorker.postSync("getLessonFiles", params);
			JSONObject json = body == null ? null : new JSONObject(body);
			if (json != null && json.optInt("status") == 1) lessons = json.getJSONArray("lessons");
		} catch (Exception ignored) {
		}
		// && binds tighter than ||: an error is broadcast only for a single-lesson request; a
		// failed whole-course request returns silently, and an empty whole-course list falls
		// through to a loop that does nothing.
		if (lessons == null || lessons.length() == 0 && lessonNo > 0) {
			if (lessonNo > 0) send("lesson_download_error", courseId, lessonNo, 0);
			return;
		}
		for (int i = 0; i < lessons.length(); i++) {
			JSONObject lesson = lessons.optJSONObject(i);
			downloadFile(courseId, lesson.optInt("lessonNo"), lesson.optString("fileUrl"));
		}
	}

	private static void downloadFile(int courseId, int lessonNo, String fileUrl) {
		File target = DeviceChecker.getLessonFile(courseId, fileUrl);
		if (!target.exists()) {
			send("lesson_download_start", courseId, lessonNo, 0);
			File temp = new File(target.getPath() + ".tmp");
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(UrlBuilder.buildUrl(fileUrl, UrlBuilder.TYPE_COURSE_MEDIA)).openConnection();
				try {
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new java.io.IOException("HTTP " + conn.getResponseCode());
					long total = conn.getContentLengthLong();
					target.getParentFile().mkdirs();
					try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
						byte[] buf = new byte[8192];
						long done = 0;
						int n;
						while ((n = in.read(buf)) > 0) {
							out.write(buf, 0, n);
							done += n;
							// Percent of bytes so far, e.g. 4096 of 16384 gives 25; skipped when
							// the server gives no length (total -1).
							if (total > 0) send("lesson_download_update_progress", courseId, lessonNo, (int) (done * 100 / total));
						}
					}
				} finally {
					conn.disconnect();
				}
				// A failed rename counts as a download error, and the catch deletes the temp file.
				if (!temp.renameTo(target)) throw new java.io.IOException("rename " + temp);
			} catch (Exception e) {
				temp.delete();
				send("lesson_download_error", courseId, lessonNo, 0);
				return;
			}
		}
		// Posted for fetched and already present files alike; every error path returns before it.
		EventBus.getDefault().post(new LessonDownloadOkEvent(courseId, lessonNo, null));
	}

	private static void send(String action, int courseId, int lessonNo, int progress) {
		Intent intent = new Intent(action);
		intent.putExtra("KEY_PARAM_COURSE_ID", courseId);
		intent.putExtra("KEY_PARAM_LESSON_NO", lessonNo);
		intent.putExtra("KEY_PARAM_LESSON_PROGRESS", progress);
		BroadcastTool.sendLocalBroadcast(intent);
	}
}
