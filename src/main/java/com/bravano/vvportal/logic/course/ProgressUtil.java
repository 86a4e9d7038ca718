package com.bravano.vvportal.logic.course;

import android.content.Context;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.multimedia.model.Album;

/**
 * Where the member is in each course: its current lesson and that lesson's played milliseconds.
 */
public class ProgressUtil {

	public static void saveProgress(Album album, int progress) {
		MyApplication.instance.getSharedPreferences("course_progress", Context.MODE_PRIVATE).edit()
				.putInt(album.id + "_lesson", album.currentLessonNo)
				.putInt(album.id + "_" + album.currentLessonNo, progress)
				.apply();
	}
}
