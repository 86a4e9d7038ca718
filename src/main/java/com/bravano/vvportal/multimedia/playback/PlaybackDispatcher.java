/*
 * Static helpers that deliver each MultimediaService notice to a set of PlaybackCallback
 * listeners, one method per notice. Each helper takes a snapshot of the set, then calls the
 * listener method of the same name on every listener, in the set's iteration order and on the
 * caller's thread. The two boolean helpers instead ask listeners until one says yes. An exception
 * from a listener ends the walk and reaches the caller, so the later listeners miss that notice.
 */
package com.bravano.vvportal.multimedia.playback;

import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.multimedia.subtitle.MediaItem;
import com.bravano.vvportal.multimedia.subtitle.SubtitleLine;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Tells each listener of MultimediaService. The set is synchronized; a copy is walked, so a
 * listener may remove itself while told.
 */
public class PlaybackDispatcher {

	/**
	 * The set's monitor is held only while copying, so an add or remove from another thread cannot
	 * interleave with the copy, and it is released before any listener runs. A listener removed
	 * partway through a walk still gets the current notice from the snapshot, and a listener added
	 * then waits for the next notice.
	 */
	private static List<PlaybackCallback> copy(Set<PlaybackCallback> set) {
		synchronized (set) {
			return new ArrayList<>(set);
		}
	}

	/**
	 * Stops at the first listener with a surface: with three listeners where the second has one,
	 * the third is never asked. An empty set gives false.
	 */
	public static boolean hasSurface(Set<PlaybackCallback> set) {
		for (PlaybackCallback c : copy(set)) if (c.hasSurface()) return true;
		return false;
	}

	public static boolean isContinuousPlay(Set<PlaybackCallback> set) {
		for (PlaybackCallback c : copy(set)) if (c.isContinuousPlay()) return true;
		return false;
	}

	public static void notifyMediaItemLoaded(Set<PlaybackCallback> set, MediaItem item, Lesson lesson) {
		for (PlaybackCallback c : copy(set)) c.onMediaItemLoaded(item, lesson);
	}

	public static void notifyVideoPlaying(Set<PlaybackCallback> set) {
		for (PlaybackCallback c : copy(set)) c.onVideoPlaying();
	}

	public static void notifySubtitleLine(Set<PlaybackCallback> set, SubtitleLine line) {
		for (PlaybackCallback c : copy(set)) c.onSubtitleLine(line);
	}

	/**
	 * The index is unboxed for onSubtitleIndex, so it must not be null or the call throws
	 * NullPointerException.
	 */
	public static void notifySubtitleIndex(Set<PlaybackCallback> set, Integer index) {
		for (PlaybackCallback c : copy(set)) c.onSubtitleIndex(index);
	}

	public static void notifyLessonLocked(Set<PlaybackCallback> set, Lesson lesson) {
		for (PlaybackCallback c : copy(set)) c.onLessonLocked(lesson);
	}

	public static void notifyBuyRequired(Set<PlaybackCallback> set) {
		for (PlaybackCallback c : copy(set)) c.onBuyRequired();
	}

	public static void notifyBookRefreshed(Set<PlaybackCallback> set) {
		for (PlaybackCallback c : copy(set)) c.onBookRefreshed();
	}

	/**
	 * Sizes pass through unchecked; PlayerController keeps them as the lesson's aspect only when
	 * both are above zero.
	 */
	public static void notifyVideoSize(Set<PlaybackCallback> set, int width, int height) {
		for (PlaybackCallback c : copy(set)) c.onVideoSize(width, height);
	}

	public static void notifyStopped(Set<PlaybackCallback> set) {
		for (PlaybackCallback c : copy(set)) c.onStopped();
	}

	public static void notifyTrialLoading(Set<PlaybackCallback> set) {
		for (PlaybackCallback c : copy(set)) c.onTrialLoading();
	}

	public static void notifyPreparing(Set<PlaybackCallback> set) {
		for (PlaybackCallback c : copy(set)) c.onPreparing();
	}

	public static void notifyPrepared(Set<PlaybackCallback> set) {
		for (PlaybackCallback c : copy(set)) c.onPrepared();
	}

	public static void notifyNextLesson(Set<PlaybackCallback> set) {
		for (PlaybackCallback c : copy(set)) c.onNextLesson();
	}

	/**
	 * The percent goes out as given; PlayerController maps it to its bar as percent * max / 100,
	 * so 50 on a 1000-step bar becomes 500.
	 */
	public static void notifyBufferProgress(Set<PlaybackCallback> set, int percent) {
		for (PlaybackCallback c : copy(set)) c.onBufferProgress(percent);
	}

	/**
	 * PlayerController reads this value as the play position and drops it while its screen is not
	 * updating.
	 */
	public static void notifyPlayProgress(Set<PlaybackCallback> set, int progress) {
		for (PlaybackCallback c : copy(set)) c.onPlayProgress(progress);
	}

	public static void notifyCurrentDownloadProgress(Set<PlaybackCallback> set, int progress) {
		for (PlaybackCallback c : copy(set)) c.onCurrentDownloadProgress(progress);
	}

	public static void notifyDownloadProgress(Set<PlaybackCallback> set, int lessonNo) {
		for (PlaybackCallback c : copy(set)) c.onDownloadProgress(lessonNo);
	}

	public static void notifyDownloadStatus(Set<PlaybackCallback> set, int lessonNo) {
		for (PlaybackCallback c : copy(set)) c.onDownloadStatus(lessonNo);
	}

	public static void notifyLastLesson(Set<PlaybackCallback> set) {
		for (PlaybackCallback c : copy(set)) c.onLastLesson();
	}

	/**
	 * showError passes through unchanged; PlayerController hands it to the screen's video error
	 * handling.
	 */
	public static void notifyError(Set<PlaybackCallback> set, boolean showError) {
		for (PlaybackCallback c : copy(set)) c.onError(showError);
	}

	public static void notifyMediaPlayItemCleared(Set<PlaybackCallback> set) {
		for (PlaybackCallback c : copy(set)) c.onMediaPlayItemCleared();
	}

	public static void notifyMediaItemCleared(Set<PlaybackCallback> set) {
		for (PlaybackCallback c : copy(set)) c.onMediaItemCleared();
	}

	public static void notifySubtitleAvailable(Set<PlaybackCallback> set) {
		for (PlaybackCallback c : copy(set)) c.onSubtitleAvailable();
	}

	public static void notifySubtitleLoading(Set<PlaybackCallback> set) {
		for (PlaybackCallback c : copy(set)) c.onSubtitleLoading();
	}

	public static void notifyNoSubtitle(Set<PlaybackCallback> set) {
		for (PlaybackCallback c : copy(set)) c.onNoSubtitle();
	}

	public static void notifyFirstLesson(Set<PlaybackCallback> set) {
		for (PlaybackCallback c : copy(set)) c.onFirstLesson();
	}

	/**
	 * PlayerController ignores a null lesson here.
	 */
	public static void notifyLessonChanged(Set<PlaybackCallback> set, Lesson lesson) {
		for (PlaybackCallback c : copy(set)) c.onLessonChanged(lesson);
	}

	public static void notifyPaused(Set<PlaybackCallback> set) {
		for (PlaybackCallback c : copy(set)) c.onPaused();
	}

	public static void notifyPlaying(Set<PlaybackCallback> set) {
		for (PlaybackCallback c : copy(set)) c.onPlaying();
	}

	public static void notifySubtitleUnavailable(Set<PlaybackCallback> set) {
		for (PlaybackCallback c : copy(set)) c.onSubtitleUnavailable();
	}

	public static void notifyDownloadFinish(Set<PlaybackCallback> set, int lessonNo) {
		for (PlaybackCallback c : copy(set)) c.onDownloadFinish(lessonNo);
	}

	public static void notifyLessonUpdate(Set<PlaybackCallback> set, int lessonNo) {
		for (PlaybackCallback c : copy(set)) c.onLessonUpdate(lessonNo);
	}

	public static void notifyDownloadStart(Set<PlaybackCallback> set, int lessonNo) {
		for (PlaybackCallback c : copy(set)) c.onDownloadStart(lessonNo);
	}

	public static void notifyDownloadStop(Set<PlaybackCallback> set, int lessonNo) {
		for (PlaybackCallback c : copy(set)) c.onDownloadStop(lessonNo);
	}

	public static void notifyReady(Set<PlaybackCallback> set) {
		for (PlaybackCallback c : copy(set)) c.onReady();
	}

	/**
	 * PlayerController checks the lesson for null and reports a video completion only for a video
	 * lesson.
	 */
	public static void notifyCompletion(Set<PlaybackCallback> set, Lesson lesson) {
		for (PlaybackCallback c : copy(set)) c.onCompletion(lesson);
	}
}
