package com.bravano.vvportal.multimedia.playback;

import android.view.Surface;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookSource;
import com.bravano.vvportal.multimedia.DurationFormatter;
import com.bravano.vvportal.multimedia.model.Album;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.multimedia.model.PlayRecord;
import com.bravano.vvportal.multimedia.subtitle.MediaItem;

/**
 * Between the course player screen and MultimediaService: it reads the playback session (book,
 * course, play record), turns the screen's requests into service calls and the service's notices
 * into PlayerCallback calls. Times are ms; progress is on a bar of R.integer.seek_bar_max steps.
 */
public class PlayerController implements PlaybackCallback {

	private final PlayerCallback callback;
	private final int progressMax;
	private MultimediaService service;
	/** Progress reaches the screen only while it shows (resumeUpdates .. pauseUpdates). */
	private boolean updating;
	/** Lesson numbers of the current track and of the track last started (-1: none yet). */
	private int trackKey = -1;
	private int lastKey = -1;
	/** Lessons numbered outside rangeStart..rangeEnd are not played on by next (-1: no range). */
	private int rangeStart = -1;
	private int rangeEnd = -1;
	/** The surface the screen's video gave the player (null: none). */
	private Surface surface;

	public PlayerController(PlayerCallback callback) {
		this.callback = callback;
		progressMax = MyApplication.instance.getResources().getInteger(R.integer.seek_bar_max);
	}

	/** The screen starts: it shows the session's course while the service binds. */
	public void initialize() {
		Book book = getBook();
		Album album = getAlbum();
		if (book != null && album != null) {
			callback.onBookPlaylistReady(book, album);
		}
	}

	/**
	 * The bound service: the controller listens to it; a session with no lesson yet starts at the
	 * member's saved lesson, else the screen catches up with the lesson playing.
	 */
	public void attachService(MultimediaService s) {
		service = s;
		s.addListener(this);
		Lesson current = s.getCurrentLesson();
		if (current == null) {
			if (!s.applyPendingLesson()) {
				s.playSavedLesson();
			}
		} else {
			trackKey = current.lessonNo;
			lastKey = trackKey;
			callback.onTrackLoadedUi(current);
			callback.onPlayButtonEnabled();
			callback.onControlsEnabled(true);
			callback.onTrackPreparedSilentUi();
			if (s.getLocalLesson() != null) {
				callback.onAudioRefresh(s.getLocalLesson(), current);
				callback.onPagerShown();
			}
		}
	}

	public void release() {
		if (service != null) {
			service.removeListener(this);
		}
		service = null;
	}

	public void destroy() {
		release();
	}

	public void markFinishing() {
		if (service != null) service.markFinishing();
	}

	/** Stops the lesson and forgets its progress; the next play prepares it again. */
	public void reset() {
		if (service != null) service.resetPlayback();
	}

	/** After a login or a purchase: the session's course shows again and the lesson reloads with the new rights. */
	public void reloadContent() {
		initialize();
		reloadTrack();
	}

	/** The screen's buttons follow the player again. */
	public void refreshState() {
		if (isPlaying()) {
			callback.onTrackStartedUi();
		} else {
			callback.onTrackPausedUi();
		}
	}

	public void reloadTrack() {
		if (service != null && service.getCurrentLesson() != null) {
			service.playLessonAt(service.getCurrentLesson().position, true);
		}
	}

	public void togglePlayPause() {
		if (service != null) service.togglePlayPause();
	}

	public void playNext() {
		if (service == null) return;
		Lesson next = service.getNextLesson();
		if (next != null && rangeEnd != -1 && next.lessonNo > rangeEnd) return;
		service.playNextLesson();
	}

	public void playPrevious() {
		if (service == null) return;
		Lesson current = service.getCurrentLesson();
		if (current != null && rangeStart != -1 && current.lessonNo <= rangeStart) return;
		service.playPreviousLesson();
	}

	public void requestNext() {
		playNext();
	}

	/** The current lesson again from its start. */
	public void replay() {
		if (service == null) return;
		service.seekTo(0);
		if (!isPlaying()) service.playNext();
	}

	public void playLesson(Lesson lesson) {
		if (service != null) service.playLessonAt(lesson.position, false);
	}

	/** Seeks the lesson to where progress (on the bar) points. */
	public void seekTo(int progress) {
		if (service != null) service.seekLesson(progressToTime(progress));
	}

	/** Plays the lesson at index of the course's play order. */
	public void setIndex(int index) {
		if (service != null) service.playLessonAt(index, false);
	}

	/** Plays only lessons numbered start..end (a bought part of the course). */
	public void setRange(int start, int end) {
		rangeStart = start;
		rangeEnd = end;
	}

	/** Opens the playlist of the session's course. */
	public void loadPlaylist() {
		Album album = getAlbum();
		if (album != null) callback.onAlbumLoaded(album);
	}

	/** The audio page follows a time picked on the bar: the subtitle line there. */
	public void syncAudio() {
		MediaItem item = getMediaItem();
		if (item != null) {
			callback.onAudioValueChanged(com.bravano.vvportal.multimedia.subtitle.MediaItemHelper.findLineIndex(getCurrentTime(), item));
		}
	}

	/** The video's own bar follows the time. */
	public void syncVideo() {
		callback.onVideoTimeUpdated(getCurrentTime(), getDuration());
	}

	public Album getAlbum() {
		return MultimediaService.getCourse();
	}

	public Book getBook() {
		return MultimediaService.getBook();
	}

	public BookSource getBookSource() {
		return MultimediaService.getUserData();
	}

	public PlayRecord getPlayRecord() {
		return MultimediaService.getPlayerConfig();
	}

	public Lesson getCurrentLesson() {
		return service != null ? service.getCurrentLesson() : MultimediaService.getPlayingLesson();
	}

	public MediaItem getMediaItem() {
		return service != null ? service.getLocalLesson() : null;
	}

	public int getLastKey() {
		return lastKey;
	}

	public int getTrackKey() {
		return trackKey;
	}

	public int getCurrentTime() {
		return service != null ? service.getProgress() : 0;
	}

	private int getDuration() {
		if (service == null) return 0;
		int duration = service.getDuration();
		Lesson lesson = service.getCurrentLesson();
		return duration == 0 && lesson != null ? lesson.duration : duration;
	}

	public int getProgress() {
		return DurationFormatter.toProgress(getCurrentTime(), getDuration(), progressMax);
	}

	public int progressToTime(int progress) {
		return com.bravano.vvportal.logic.course.ProgressUtil.toPosition(progress, progressMax, getDuration());
	}

	/** The audio page (subtitles) can be shown. */
	public boolean hasPages() {
		return getMediaItem() != null;
	}

	public boolean isVideoMode() {
		Lesson lesson = getCurrentLesson();
		return lesson != null && lesson.isVideo();
	}

	public boolean isPlaying() {
		return service != null && service.isPlayerPlaying();
	}

	public void setSurface(Surface surface) {
		this.surface = surface;
		if (service != null) service.setSurface(surface);
	}

	@Override
	public boolean hasSurface() {
		return surface != null;
	}

	public void releaseSurface() {
		setSurface(null);
	}

	/** The player gives up the sound: it pauses. */
	public void releaseAudioFocus() {
		if (isPlaying()) service.pausePlayback();
	}

	public void resumeUpdates() {
		updating = true;
		callback.onProgressUpdated(getProgress());
	}

	public void pauseUpdates() {
		updating = false;
	}

	/** A video pauses while the screen is away and plays on when it is back. */
	public void setBackgrounded(boolean backgrounded) {
		if (service == null) return;
		if (backgrounded) {
			service.pauseForBackground();
		} else {
			service.resumeIfNeeded();
		}
	}

	// ---- the service's notices

	@Override
	public void onLessonChanged(Lesson lesson) {
		if (lesson == null) return;
		trackKey = lesson.lessonNo;
		callback.onTrackLoadedUi(lesson);
		callback.onPlaylistTrackChanged(lesson.lessonNo);
		callback.logTrackEvent(lesson);
		if (lesson.isVideo()) {
			callback.onVideoSwitchRequested();
		} else {
			callback.clearVideoTarget();
		}
	}

	@Override
	public void onPreparing() {
		callback.onPlayButtonDisabled();
		callback.onControlsEnabled(false);
		callback.onTrackBufferingUi();
	}

	@Override
	public void onPrepared() {
		callback.onPlayButtonEnabled();
		callback.onControlsEnabled(true);
	}

	@Override
	public void onReady() {
		Lesson lesson = getCurrentLesson();
		lastKey = trackKey;
		callback.onTrackPreparedWithPlay();
		if (lesson != null) callback.logPlayEvent(lesson);
	}

	@Override
	public void onPlaying() {
		callback.onTrackStartedUi();
		if (isVideoMode()) callback.onVideoPlaybackStarted(trackKey);
	}

	@Override
	public void onPaused() {
		callback.onTrackPausedUi();
		if (isVideoMode()) {
			callback.onVideoPaused(trackKey);
		} else if (hasPages()) {
			callback.onAudioPaused();
		}
	}

	@Override
	public void onStopped() {
		callback.onTrackPausedUi();
		if (isVideoMode()) callback.onVideoStopped(trackKey);
	}

	@Override
	public void onCompletion(Lesson lesson) {
		callback.onTrackPausedUi();
		if (lesson != null && lesson.isVideo()) callback.onVideoCompletedUi(lastKey);
	}

	@Override
	public void onError(boolean showError) {
		callback.onVideoErrorUi(showError);
	}

	@Override
	public void onFirstLesson() {
		callback.onFirstNotice();
	}

	/** The next lesson is locked: the trial ends here. */
	@Override
	public void onBuyRequired() {
		callback.onSecondNotice();
	}

	@Override
	public void onPlayProgress(int position) {
		if (!updating) return;
		callback.onProgressUpdated(getProgress());
		if (isVideoMode()) callback.onVideoTimeUpdated(position, getDuration());
	}

	@Override
	public void onBufferProgress(int percent) {
		callback.onBufferSecondary(percent * progressMax / 100);
	}

	@Override
	public void onMediaItemLoaded(MediaItem item, Lesson lesson) {
		callback.onAudioRefresh(item, lesson);
		callback.onPagerShown();
	}

	@Override
	public void onMediaItemCleared() {
		callback.onAudioRefresh(null, null);
		callback.onPagerReset();
	}

	@Override
	public void onSubtitleIndex(int index) {
		callback.onAudioValueChanged(index);
	}

	@Override
	public void onVideoSize(int width, int height) {
		Lesson lesson = getCurrentLesson();
		if (lesson != null && width > 0 && height > 0) {
			lesson.aspectWidth = width;
			lesson.aspectHeight = height;
		}
	}

	@Override
	public void onBookRefreshed() {
		reloadContent();
	}
}
