/*
 * Wraps the system AudioManager so one object both requests and abandons music-stream focus and
 * receives the focus changes, passing each change it knows on to the Listener given at
 * construction.
 */
package com.bravano.vvportal.multimedia.playback.player;

import android.content.Context;
import android.media.AudioManager;

/**
 * Holds the audio focus for the player and tells its listener when other apps take or give it back.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	public interface Listener {
		void onFocusGain();

		void onFocusLoss();

		void onFocusLossTransient();

		void onFocusLossTransientCanDuck();
	}

	/**
	 * Taken from the context once; every request and abandon passes this same helper as the focus
	 * listener, so abandonFocus releases the request that requestFocus made.
	 */
	private final AudioManager audioManager;
	private final Listener listener;

	public AudioFocusHelper(Context context, Listener listener) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.listener = listener;
	}

	public boolean requestFocus() {
		return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public void abandonFocus() {
		audioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				listener.onFocusGain();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				listener.onFocusLoss();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				listener.onFocusLossTransient();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				listener.onFocusLossTransientCanDuck();
				break;
			// Any other change code, such as the gain variants, is ignored.
			default:
				break;
		}
	}
}
