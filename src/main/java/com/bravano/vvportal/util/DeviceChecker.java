package com.bravano.vvportal.util;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.VVPMD5;

import java.io.File;

/**
 * Where the course player's files lie: downloaded lessons and subtitles in the app's folder, their
 * decrypted copies in the cache. Files are named by the MD5 of their address or key.
 */
public class DeviceChecker {

	public static File getLessonFile(int courseId, String fileUrl) {
		return new File(new File(FileTool.getAppHomeDir(), "course/" + courseId), getFileName(fileUrl));
	}

	/** The app's storage can be written. */
	public static boolean isStorageAvailable() {
		return FileTool.sdCardIsMounted();
	}

	public static File getSubtitleFile(int bookId, String subtitleKey) {
		return new File(new File(FileTool.getAppHomeDir(), "subtitle/" + bookId), getFileName(subtitleKey));
	}

	public static File getCourseDecryptDir(int courseId) {
		return new File(MyApplication.instance.getCacheDir(), "course/" + courseId);
	}

	public static File getTrialDecryptDir() {
		return new File(MyApplication.instance.getCacheDir(), "trial");
	}

	public static File getTrialDownloadDir() {
		File dir = new File(FileTool.getAppHomeDir(), "trial");
		dir.mkdirs();
		return dir;
	}

	public static String getFileName(String url) {
		return VVPMD5.md5(url);
	}

	public static void deleteFile(File file) {
		if (file != null && file.exists()) {
			file.delete();
		}
	}
}
