package com.bravano.vvportal.logic.course;

import android.content.Context;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.multimedia.model.Album;

/**
 * Where the member is in each course: its current lesson and that lesson's played milliseconds.
 */
public class ProgressUtil {

	/** The time (ms) in a duration (ms) that a progress on a bar of max steps stands for. */
	public static int toPosition(int progress, int max, int duration) {
		return max > 0 ? (int) ((long) progress * duration / max) : 0;
	}

	public static void saveProgress(Album album, int progress) {
		MyApplication.instance.getSharedPreferences("course_progress", Context.MODE_PRIVATE).edit()
				.putInt(album.id + "_lesson", album.currentLessonNo)
				.putInt(album.id + "_" + album.currentLessonNo, progress)
				.apply();
	}

	private static final String TAG_VIDEO_CONTROLLER = "frag_video_controller";

	/** The full-screen video's controls, when the screen has them already. */
	public static com.bravano.vvportal.multimedia.video.VideoControllerFragment findVideoController(androidx.fragment.app.FragmentManager fm) {
		return (com.bravano.vvportal.multimedia.video.VideoControllerFragment) fm.findFragmentByTag(TAG_VIDEO_CONTROLLER);
	}

	/** Adds the controls to the screen's controls container and commits. */
	public static void addVideoController(androidx.fragment.app.FragmentTransaction ft, com.bravano.vvportal.multimedia.video.VideoControllerFragment controller) {
		ft.add(com.bravano.vvportal.R.id.fl_video_controller, controller, TAG_VIDEO_CONTROLLER).commit();
	}

	/** value on a scale of from, on a scale of to (from 0: 0). */
	public static int scale(int value, int from, int to) {
		return from > 0 ? (int) ((long) value * to / from) : 0;
	}
}
