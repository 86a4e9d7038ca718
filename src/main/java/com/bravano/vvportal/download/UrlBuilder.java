package com.bravano.vvportal.download;

import com.bravano.vvportal.worker.network.RequestWorker;

/**
 * Addresses of the portal's files.
 */
public class UrlBuilder {

	/** Type 22: a course's media file (under the server's course files). */
	public static final int TYPE_COURSE_MEDIA = 22;

	/** A file given by its path on the server; course media (type 22) lie under /course/. */
	public static String buildUrl(String path, int type) {
		String base = RequestWorker.getServerUrl() + (type == TYPE_COURSE_MEDIA ? "/course/" : "/files/");
		return base + (path.startsWith("/") ? path.substring(1) : path);
	}

	/** The trial file named by its lesson key. */
	public static String buildTrialUrl(String lessonKey) {
		return buildUrl("trial/" + lessonKey, TYPE_COURSE_MEDIA);
	}
}
