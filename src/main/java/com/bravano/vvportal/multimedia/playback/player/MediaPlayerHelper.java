package com.bravano.vvportal.multimedia.playback.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import com.bravano.vvportal.multimedia.model.Lesson;

import io.reactivex.functions.Consumer;

/**
 * One MediaPlayer at a time for the course service: a new source replaces the old player. Holds
 * the audio focus while playing.
 */
public class MediaPlayerHelper {

	public interface Callback {
		void onVideoSizeChanged();

		void onPrepared(int duration);

		void onError(int what, int extra);

		void onCompletion();

		/** Playback can't go on (the audio focus was refused). */
		void onStop();

		void onInfo();

		/** The media server died: the lesson should be loaded again. */
		void onRetry();
	}

	private static final int IDLE = 0, PREPARING = 1, PREPARED = 2, STARTED = 3, PAUSED = 4;

	private final Context context;
	private final Callback callback;
	private final AudioFocusHelper focusHelper;
	private MediaPlayer player;
	private Surface surface;
	private int state = IDLE;
	private int bufferPercent;
	private boolean local = true;
	private Exception sourceError;
	private Consumer<Throwable> protectedErrorHandler;

	public MediaPlayerHelper(Context context, Callback callback, AudioFocusHelper.Listener focusListener) {
		this.context = context;
		this.callback = callback;
		this.focusHelper = new AudioFocusHelper(context, focusListener);
	}

	/**
	 * Replaces the player with one for uri. An address that can't be opened is reported when
	 * preparing. A protected source reports its errors to the handler prepareProtected gives.
	 */
	public void setDataSource(Uri uri, boolean protect) {
		release();
		player = new MediaPlayer();
		player.setOnPreparedListener(mp -> {
			state = PREPARED;
			callback.onPrepared(mp.getDuration());
		});
		player.setOnCompletionListener(mp -> {
			state = PAUSED;
			callback.onCompletion();
		});
		player.setOnErrorListener((mp, what, extra) -> {
			state = IDLE;
			if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
				callback.onRetry();
			} else if (protectedErrorHandler != null) {
				handleProtectedError(new IllegalStateException("media error " + what + "/" + extra));
			} else {
				callback.onError(what, extra);
			}
			return true;
		});
		player.setOnInfoListener((mp, what, extra) -> {
			callback.onInfo();
			return false;
		});
		player.setOnVideoSizeChangedListener((mp, w, h) -> callback.onVideoSizeChanged());
		player.setOnBufferingUpdateListener((mp, percent) -> bufferPercent = percent);
		if (surface != null) {
			player.setSurface(surface);
		}
		local = "file".equals(uri.getScheme());
		bufferPercent = local ? 100 : 0;
		protectedErrorHandler = null;
		sourceError = null;
		try {
			player.setDataSource(context, uri);
		} catch (Exception e) {
			sourceError = e;
		}
	}

	public void prepare() {
		if (player == null) {
			return;
		}
		if (sourceError != null) {
			state = IDLE;
			callback.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
		state = PREPARING;
		player.prepareAsync();
	}

	/**
	 * Prepares a protected lesson; its errors, now or while playing, go to onError. A source that
	 * is not local counts its buffering from 0.
	 */
	public void prepareProtected(Lesson lesson, boolean localSource, Consumer<Throwable> onError) {
		if (player == null) {
			return;
		}
		protectedErrorHandler = onError;
		if (!localSource) {
			local = false;
			bufferPercent = 0;
		}
		if (sourceError != null) {
			state = IDLE;
			handleProtectedError(sourceError);
			return;
		}
		state = PREPARING;
		player.prepareAsync();
	}

	private void handleProtectedError(Throwable t) {
		try {
			protectedErrorHandler.accept(t);
		} catch (Exception e) {
			callback.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/** Starts when the audio focus is given; otherwise playback stops. */
	public void start() {
		if (!isPrepared()) {
			return;
		}
		if (!focusHelper.requestFocus()) {
			callback.onStop();
			return;
		}
		player.start();
		state = STARTED;
	}

	public void pause() {
		if (state == STARTED) {
			player.pause();
			state = PAUSED;
		}
	}

	public void seekTo(int ms) {
		if (isPrepared()) {
			player.seekTo(ms);
		}
	}

	public void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		state = IDLE;
		focusHelper.abandonFocus();
	}

	public void setSurface(Surface s) {
		surface = s;
		if (player != null) {
			player.setSurface(s);
		}
	}

	public void setVolume(float left, float right) {
		if (player != null) {
			player.setVolume(left, right);
		}
	}

	/** A source is set and the player is not released. */
	public boolean isActive() {
		return player != null && state != IDLE;
	}

	public boolean isPrepared() {
		return player != null && state >= PREPARED;
	}

	public boolean isPlaying() {
		return state == STARTED && player.isPlaying();
	}

	public boolean isPaused() {
		return state == PAUSED;
	}

	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : 0;
	}

	public int getBufferPercent() {
		return bufferPercent;
	}

	public int getVideoWidth() {
		return isPrepared() ? player.getVideoWidth() : 0;
	}

	public int getVideoHeight() {
		return isPrepared() ? player.getVideoHeight() : 0;
	}
}
