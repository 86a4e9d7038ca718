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
		return false;
	}

	/** True when this listener wants the course to play on to the next lesson. */
	default boolean isContinuousPlay() {
		return false;
	}

	default void onMediaItemLoaded(MediaItem item, Lesson lesson) {
	}

	default void onVideoPlaying() {
	}

	default void onSubtitleLine(SubtitleLine line) {
	}

	default void onSubtitleIndex(int index) {
	}

	default void onLessonLocked(Lesson lesson) {
	}

	default void onBuyRequired() {
	}

	default void onBookRefreshed() {
	}

	default void onVideoSize(int width, int height) {
	}

	default void onStopped() {
	}

	default void onTrialLoading() {
	}

	default void onPreparing() {
	}

	default void onPrepared() {
	}

	default void onNextLesson() {
	}

	default void onBufferProgress(int percent) {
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
	}

	default void onPaused() {
	}

	default void onPlaying() {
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
	}

	default void onCompletion(Lesson lesson) {
	}
}
