/*
 * Lists the notices MultimediaService sends its listeners, with defaults so a listener overrides
 * only what it needs. Several notice defaults forward to one of the names listed at the end, so a
 * listener may override either name. Overriding the notice itself skips the forward unless it
 * calls PlaybackCallback.super. PlaybackDispatcher calls each method on every registered listener,
 * and for the two boolean queries one true answer from any listener is enough.
 */
package com.bravano.vvportal.multimedia.playback;

import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.multimedia.subtitle.MediaItem;
import com.bravano.vvportal.multimedia.subtitle.SubtitleLine;

/**
 * What a screen hears from MultimediaService. Each method does nothing unless overridden.
 */
public interface PlaybackCallback {

	/** True while this listener shows video on a surface it gave the service. */
	default boolean hasSurface() {
		// Returning false keeps this listener out of PlaybackDispatcher.hasSurface, which answers
		// true as soon as any listener reports a surface; PlayerController answers by whether the
		// screen has set one.
		return false;
	}

	/** True when this listener wants the course to play on to the next lesson. */
	default boolean isContinuousPlay() {
		// The same rule holds in PlaybackDispatcher.isContinuousPlay: one true among the listeners
		// is enough.
		return false;
	}

	default void onMediaItemLoaded(MediaItem item, Lesson lesson) {
		// PlayerController overrides this method, so this forward to onItemChanged does not run
		// for it.
		onItemChanged(item, lesson);
	}

	default void onVideoPlaying() {
	}

	default void onSubtitleLine(SubtitleLine line) {
	}

	default void onSubtitleIndex(int index) {
	}

	default void onLessonLocked(Lesson lesson) {
		onMediaRefresh(lesson);
	}

	default void onBuyRequired() {
	}

	default void onBookRefreshed() {
	}

	default void onVideoSize(int width, int height) {
	}

	default void onStopped() {
		onStateChanged();
	}

	default void onTrialLoading() {
	}

	default void onPreparing() {
		// onPreparing and onPrepared form a pair: by default controls are disabled while preparing
		// and enabled again once prepared.
		onControlsDisabled();
	}

	default void onPrepared() {
		onControlsEnabled();
	}

	default void onNextLesson() {
	}

	default void onBufferProgress(int percent) {
		// The percent is forwarded unchanged; PlayerController overrides this method instead and
		// scales the value to its bar.
		onBuffering(percent);
	}

	default void onPlayProgress(int progress) {
	}

	default void onCurrentDownloadProgress(int progress) {
	}

	default void onDownloadProgress(int lessonNo) {
	}

	default void onDownloadStatus(int lessonNo) {
	}

	default void onLastLesson() {
	}

	default void onError(boolean showError) {
		onServiceError(showError);
	}

	default void onMediaPlayItemCleared() {
	}

	default void onMediaItemCleared() {
	}

	default void onSubtitleAvailable() {
	}

	default void onSubtitleLoading() {
	}

	default void onNoSubtitle() {
	}

	default void onFirstLesson() {
	}

	default void onLessonChanged(Lesson lesson) {
		onMediaSwitched(lesson);
	}

	default void onPaused() {
	}

	default void onPlaying() {
		onResumed();
	}

	default void onSubtitleUnavailable() {
	}

	default void onDownloadFinish(int lessonNo) {
	}

	default void onLessonUpdate(int lessonNo) {
	}

	default void onDownloadStart(int lessonNo) {
	}

	default void onDownloadStop(int lessonNo) {
	}

	default void onReady() {
		// onReady goes to onPlayerPrepared, not to onPrepared; the two are separate notices with
		// separate forwards.
		onPlayerPrepared();
	}

	default void onCompletion(Lesson lesson) {
		// The lesson argument is dropped on the forward, so onPlaybackCompleted gets no lesson.
		onPlaybackCompleted();
	}

	// The names the mini player bar (video/MultimediaCtlFragment) overrides: the service's notices
	// above call the ones with a meaning; the rest are heard from no notice.
	default void onItemChanged(MediaItem item, Lesson lesson) {}
	default void onMediaRefresh(Lesson lesson) {}
	default void onStateChanged() {}
	default void onControlsDisabled() {}
	default void onControlsEnabled() {}
	default void onBuffering(int percent) {}
	default void onServiceError(boolean showError) {}
	default void onMediaSwitched(Lesson lesson) {}
	default void onResumed() {}
	default void onPlayerPrepared() {}
	default void onPlaybackCompleted() {}
	default void onMediaPlaying(Lesson lesson) {}
	default void onTimeChanged(int position) {}
	default void onSeekPosition(Integer position) {}
	default void onProgressChanged(int progress) {}
	default void onSeekProgress(int progress) {}
	default void onPlayTick(int position) {}
	default void onSeekRange(int duration, int time) {}
	default void onIdleProgress(int progress) {}
	default void onDurationChanged(int duration) {}
	default void onPlayItemChanged(com.bravano.vvportal.multimedia.subtitle.MediaPlayItem item) {}
	default void onIdle() {}
	default void onSeeked(int position) {}
	default void onPlayFailed() {}
	default void onClosed() {}
	default void onLoadFailed() {}
	default void onEmpty1() {}
	default void onEmpty2() {}
	default void onEmpty3() {}
	default void onEmpty4() {}
	default void onEmpty5() {}
	default void onEmpty6() {}
	default void onEmpty7() {}
	default void onEmpty8() {}
	default boolean isLooping() { return false; }
	default boolean canSkip() { return false; }
}
