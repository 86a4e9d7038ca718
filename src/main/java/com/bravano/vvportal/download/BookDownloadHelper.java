package com.bravano.vvportal.download;

import com.bravano.vvportal.util.DeviceChecker;

import java.io.File;

/**
 * Clean-up of a course's files.
 */
public class BookDownloadHelper {

	/** Deletes the decrypted copies of the course's lessons; the downloads stay. */
	public static void clearCourseCache(int courseId) {
		File dir = DeviceChecker.getCourseDecryptDir(courseId);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
