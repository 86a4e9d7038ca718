package com.bravano.vvportal.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.MyApplication;

/**
 * Counts for the next statistics upload, kept per book ("<bookId>_..."): plays of course lessons
 * (each logged play, and which lessons of which course were played) and lesson switches.
 */
public class StatisticsManager {

	private static final StatisticsManager INSTANCE = new StatisticsManager();

	public static StatisticsManager getInstance() {
		return INSTANCE;
	}

	private SharedPreferences prefs() {
		return MyApplication.instance.getSharedPreferences("course_statistic", Context.MODE_PRIVATE);
	}

	/** A lesson (lessonNo, named name) of the course courseId in book bookId was played under the member's record. */
	public void logPlay(int bookId, int courseId, String name, int recordId, int lessonNo) {
		SharedPreferences p = prefs();
		p.edit().putInt(bookId + "_plays", p.getInt(bookId + "_plays", 0) + 1)
				.putBoolean(bookId + "_played_" + courseId + "_" + lessonNo, true)
				.putInt(bookId + "_last_record", recordId)
				.putString(bookId + "_last_lesson", name)
				.apply();
	}

	/** Whether logPlay counted the lesson of the course (of any book) already. */
	public boolean isPlayLogged(int courseId, int lessonNo) {
		String suffix = "_played_" + courseId + "_" + lessonNo;
		for (String key : prefs().getAll().keySet()) {
			if (key.endsWith(suffix)) return true;
		}
		return false;
	}

	/** The player moved to the lesson lessonNo of book bookId. */
	public void logTrack(int bookId, int lessonNo) {
		prefs().edit().putInt(bookId + "_track", lessonNo).apply();
	}

	/** Downloads the book's media file (a PDF video link's), as a jump ahead of the book's other files. */
	public void startDownload(int bookId, boolean offline, int mediaId) {
		int memberId = MyApplication.instance.member == null ? 0 : MyApplication.instance.member.id;
		DownloadManager.getInstance().mediaJump(bookId, 0, memberId, offline, -1,
				com.bravano.vvportal.viewer.pdfviewer.mediacontroll.ui.PageLinkBox.EVENT_VIDEO, mediaId);
	}

	/** Stops the download of the book that carries the media file. */
	public void stopDownload(int bookId, int mediaId) {
		int memberId = MyApplication.instance.member == null ? 0 : MyApplication.instance.member.id;
		DownloadManager.getInstance().stopDownloadBookById(bookId, memberId);
	}
}
