package com.bravano.vvportal.logic.course;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.MyApplication;

import java.io.File;

/**
 * The course player's session state, kept per book under keys "&lt;bookId&gt;_...", and its cache
 * files.
 */
public class SharedSettings {

	private static final SharedSettings INSTANCE = new SharedSettings();

	public static SharedSettings getInstance() {
		return INSTANCE;
	}

	private SharedPreferences prefs() {
		return MyApplication.instance.getSharedPreferences("course_session", Context.MODE_PRIVATE);
	}

	public void removeBook(int bookId) {
		SharedPreferences.Editor editor = prefs().edit();
		for (String key : prefs().getAll().keySet()) {
			if (key.startsWith(bookId + "_")) editor.remove(key);
		}
		editor.apply();
	}

	/** Whether the reader switched the book's background music off (1) or on (0). */
	public void saveBgmClosed(int bookId, int closed) {
		prefs().edit().putInt(bookId + "_bgm_closed", closed).apply();
	}

	/** The full-screen video of the book was closed (when, in seconds). */
	public void onBookVideoClosed(int bookId) {
		prefs().edit().putLong(bookId + "_video_closed", System.currentTimeMillis() / 1000).apply();
	}

	public void clear() {
		prefs().edit().clear().apply();
	}

	/** Deletes what the folder holds; the folder stays. */
	public void clearDir(String path) {
		File[] files = new File(path).listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) clearDir(f.getPath());
			f.delete();
		}
	}

	/** The reader's cache folder, kept for its next opening. */
	public void setCacheDir(String path) {
		prefs().edit().putString("cache_dir", path).apply();
	}

	/** Keeps bookmarks.get(index) of a book under the name (key "<bookId>_bookmark_<page>_<position>"). */
	public void addBookmark(java.util.ArrayList<com.bravano.vvportal.epubx.activity.model.BookmarkEntry> bookmarks, int index, String name, int bookId, String bookKey) {
		com.bravano.vvportal.epubx.activity.model.BookmarkEntry b = bookmarks.get(index);
		b.name = name;
		prefs().edit().putString(bookId + "_bookmark_" + b.page + "_" + b.position, name + "\t" + b.time + "\t" + bookKey).apply();
	}

	public void removeBookmark(com.bravano.vvportal.epubx.activity.model.BookmarkRemoval removal, int bookId, String bookKey) {
		prefs().edit().remove(bookId + "_bookmark_" + removal.page + "_" + removal.positionBase()).apply();
	}

	private SharedPreferences.Editor pending;

	/** The book, chapter and page read last (-1: none); kept on save(). */
	public void setLastRead(int bookId, int chapter, int page) {
		if (pending == null) pending = prefs().edit();
		pending.putInt("last_read_book", bookId).putInt("last_read_chapter", chapter).putInt("last_read_page", page);
	}

	public void save() {
		if (pending != null) {
			pending.apply();
			pending = null;
		}
	}

	/** Where a viewer of the book stood, to open there again. */
	public void saveViewerState(int bookId, int bookType, int chapter, int page) {
		prefs().edit().putInt(bookId + "_viewer_type", bookType).putInt(bookId + "_viewer_chapter", chapter)
				.putInt(bookId + "_viewer_page", page).apply();
	}
	/**
	 * Plays a course: the course player's service takes the course, its lessons and what the
	 * member may open of them (a course not open to the member is limited to its trial), starting at the
	 * lesson playing or studied last, and the player's screen shows it.
	 */
	public void openCourse(android.app.Activity activity, com.bravano.vvportal.entity.Course course) {
		com.bravano.vvportal.multimedia.model.Album album = new com.bravano.vvportal.multimedia.model.Album();
		album.id = course.id;
		album.companyId = course.companyId;
		album.trialLessonCount = course.trialCount;
		album.title = course.name;
		for (com.bravano.vvportal.multimedia.model.Lesson lesson : course.lessons) {
			album.lessons.add(lesson);
			album.lessonMap.put(lesson.lessonNo, lesson);
		}
		int start = course.currentLessonNo > 0 ? course.currentLessonNo : course.recordLessonNo;
		com.bravano.vvportal.multimedia.model.Lesson startLesson = album.lessonMap.containsKey(start) ? album.lessonMap.get(start)
				: album.lessons.isEmpty() ? null : album.lessons.get(0);
		if (startLesson != null) {
			// The player starts at the lesson's place in the list.
			album.currentLessonNo = startLesson.lessonNo;
			album.currentPosition = startLesson.position;
		}
		com.bravano.vvportal.multimedia.event.PlayRequest request = new com.bravano.vvportal.multimedia.event.PlayRequest();
		request.book = course;
		request.course = album;
		request.playRecord = new com.bravano.vvportal.multimedia.model.PlayRecord();
		request.playRecord.memberId = MyApplication.instance.member != null ? MyApplication.instance.member.id : 0;
		request.playRecord.trialLimited = course.chargeType != 0;
		com.bravano.vvportal.multimedia.model.PlayRecord.apply(course, album, request.playRecord);
		com.bravano.vvportal.multimedia.playback.MultimediaService.startPlayback(request);
		activity.startActivity(new android.content.Intent(activity, com.bravano.vvportal.multimedia.MultimediaActivity.class));
	}
}
