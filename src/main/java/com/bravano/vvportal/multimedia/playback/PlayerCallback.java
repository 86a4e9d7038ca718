package com.bravano.vvportal.multimedia.playback;

import android.graphics.Bitmap;

import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.multimedia.model.Album;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.multimedia.subtitle.MediaItem;
import com.bravano.vvportal.multimedia.subtitle.MediaPlayItem;

/**
 * What the course player screen hears from its PlayerController. Calls may come off the UI thread;
 * the screen moves them onto it. Track keys (int) tell the current track from an earlier one.
 */
public interface PlayerCallback {

	void setPlayerController(PlayerController controller);

	// the track
	void onTrackLoadedUi(Lesson lesson);

	void onTrackPreparedUi(Lesson lesson);

	void onTrackPreparedSilentUi();

	void onTrackPreparedWithPlay();

	void onTrackFailed(Lesson lesson);

	void onTrackPausedUi();

	void onTrackBufferingUi();

	void onTrackStartedUi();

	void onPlaybackReset();

	void onPlaybackStopped();

	void logPlayEvent(Lesson track);

	void logTrackEvent(Lesson track);

	// controls and progress
	void onControlsEnabled(boolean enabled);

	void onPlayButtonEnabled();

	void onPlayButtonDisabled();

	void onProgressUpdated(int progress);

	void onBufferProgress(int progress);

	void onBufferSecondary(int progress);

	void onFirstNotice();

	void onSecondNotice();

	// playlist
	void onAlbumLoaded(Album album);

	void onBookPlaylistReady(Book book, Album album);

	void onBookLessonChanged(Book book, Lesson lesson);

	void onPlaylistTrackChanged(int lessonNo);

	void onPlaylistPositionChanged(int position);

	// pages: the viewer page and the audio (subtitle) page
	void onPagerShown();

	void onPagerReset();

	void onAudioRefresh(MediaItem item, Lesson key);

	void onAudioValueChanged(Integer value);

	void onAudioPaused();

	void onViewerHint(String content, String explain, String note);

	void onViewerBackgroundReady(Bitmap bitmap);

	void onBlurImageReady(Bitmap bitmap);

	// video
	void onVideoSwitchRequested();

	void onVideoTargetChanged(MediaPlayItem item);

	void clearVideoTarget();

	void onVideoBackgroundReady();

	void onVideoPaused(int key);

	void onVideoPlaybackStarted(int key);

	void onVideoStopped(int key);

	void onVideoCompletedUi(int key);

	void onVideoStopUi();

	void onVideoReadyUi();

	void onVideoErrorUi(boolean showError);

	void onVideoTimeUpdated(int current, int duration);

	void pauseVideo();

	void releaseAudioFocus();
}
