package com.bravano.vvportal.viewer.pdf.mediacontroll.controller;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaItem;
import com.bravano.vvportal.viewer.pdf.state.BookState;

/**
 * Plays PDFMediaService's audio items, one at a time: the item's file from its start to its end
 * (an end of 0 plays to the file's end). It holds the audio focus while it plays, suspends while
 * another player takes the focus for a while, and reports the end of an item so the service can
 * go on.
 */
public class MediaPlaybackController {

	public interface MediaControlListener {
		int getMode();

		void onStopRequested();

		void onAdvance();

		void onStatusChanged(boolean isPlaying);

		void onSuspendChanged(boolean suspend);

		float getVolumeRatio();
	}

	/** The item loaded now, or null. */
	public MediaItem currentItem;
	/** 1 while the item is bound to a page (a link's audio or the page's music), 0 for the book's music. */
	public int bgmType;

	private MediaControlListener listener;
	private PDFMediaService service;
	private MediaPlayer player;
	private String source;
	private boolean suspended;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable endCheck = new Runnable() {
		@Override
		public void run() {
			if (player == null || currentItem == null) return;
			try {
				if (currentItem.endMs > 0 && player.isPlaying() && player.getCurrentPosition() >= currentItem.endMs) {
					onItemEnd();
					return;
				}
			} catch (IllegalStateException e) {
				LogTool.error(e);
				return;
			}
			handler.postDelayed(this, 200);
		}
	};

	private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
		if (player == null) return;
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			if (isPlaying()) {
				player.pause();
				suspended = true;
				if (listener != null) listener.onSuspendChanged(true);
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (suspended) {
				suspended = false;
				player.start();
				if (listener != null) listener.onSuspendChanged(false);
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			if (listener != null) listener.onStopRequested();
		}
	};

	public void setListener(MediaControlListener listener) {
		this.listener = listener;
	}

	public void setMediaService(PDFMediaService service) {
		this.service = service;
	}

	public String getSource() {
		return source;
	}

	/** The loaded file and the title of its link: {file, title}; nothing loaded: an empty array. */
	public String[] getSources() {
		if (source == null || currentItem == null) return new String[0];
		return new String[]{source, currentItem.title};
	}

	/** Loads item's file at its start; a file that is missing or can't be read asks the service to stop. */
	public void prepare(MediaItem item, BookState state) {
		stop();
		currentItem = item;
		bgmType = item.mediaType == 1 && !item.grouped ? 0 : 1;
		if (item.file == null) {
			if (listener != null) listener.onStopRequested();
			return;
		}
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(item.file);
			mp.prepare();
			if (item.startMs > 0) mp.seekTo(item.startMs);
		} catch (Exception e) {
			LogTool.error(e);
			mp.release();
			currentItem = null;
			if (listener != null) listener.onStopRequested();
			return;
		}
		mp.setOnCompletionListener(p -> onItemEnd());
		mp.setOnErrorListener((p, what, extra) -> {
			if (listener != null) listener.onStopRequested();
			return true;
		});
		// The book's music plays at the share of the media volume the reader set; link audio at full.
		if (bgmType == 0 && listener != null) {
			float ratio = listener.getVolumeRatio();
			mp.setVolume(ratio, ratio);
		}
		player = mp;
		source = item.file;
	}

	public void play() {
		if (player == null) return;
		AudioManager am = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
		am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player.start();
		MyApplication.instance.pdfMediaActive = true;
		handler.removeCallbacks(endCheck);
		handler.postDelayed(endCheck, 200);
		if (listener != null) listener.onStatusChanged(true);
	}

	public void togglePlay() {
		if (player == null) return;
		if (player.isPlaying()) {
			player.pause();
			if (listener != null) listener.onStatusChanged(false);
		} else {
			play();
		}
	}

	public boolean isPlaying() {
		try {
			return player != null && player.isPlaying();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	/** The reader moved the progress bar to position of duration: the item's file seeks to that share. */
	public void updateProgress(int type, int position, int duration) {
		if (player == null || duration <= 0) return;
		int start = currentItem != null ? currentItem.startMs : 0;
		int end = currentItem != null && currentItem.endMs > 0 ? currentItem.endMs : player.getDuration();
		player.seekTo(start + (int) ((long) (end - start) * position / duration));
	}

	public void stop() {
		handler.removeCallbacks(endCheck);
		boolean wasPlaying = isPlaying();
		if (player != null) {
			player.release();
			player = null;
		}
		source = null;
		currentItem = null;
		suspended = false;
		if (wasPlaying && listener != null) listener.onStatusChanged(false);
	}

	public void release() {
		stop();
		((AudioManager) context().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
	}

	private void onItemEnd() {
		handler.removeCallbacks(endCheck);
		if (player != null) player.pause();
		if (listener != null) {
			listener.onStatusChanged(false);
			listener.onAdvance();
		}
	}

	private Context context() {
		return service != null ? service : MyApplication.instance;
	}
}
