package com.bravano.vvportal.viewer.pdf.mediacontroll.player;

import android.content.Context;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaItem;
import com.bravano.vvportal.viewer.video.view.VideoView;

import java.io.File;

/**
 * A video link on a page: plays its item's file in place, with the system's media controls as its
 * tool bar. A click on the link (handleAction) starts or pauses it.
 */
public class MediaPlayer2 extends FrameLayout implements MediaActionTarget {

	/** Play states passed back from the full-screen video. */
	public static final int STATE_PLAYING = 1;

	public final MediaItem item;
	private final VideoView videoView;
	private final MediaController controls;

	public MediaPlayer2(Context context, MediaItem item) {
		super(context);
		this.item = item;
		videoView = new VideoView(context);
		addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		controls = new MediaController(context);
		controls.setAnchorView(this);
		videoView.setMediaController(controls);
		if (item.file != null) videoView.setVideoURI(Uri.fromFile(new File(item.file)));
	}

	public VideoView getVideoView() {
		return videoView;
	}

	public boolean isPlaying() {
		return videoView.isPlaying();
	}

	@Override
	public void handleAction() {
		if (videoView.isPlaying()) {
			videoView.pause();
		} else {
			videoView.start();
		}
	}

	public void pause() {
		if (videoView.isPlaying()) videoView.pause();
	}

	public void resume() {
		if (!videoView.isPlaying()) videoView.start();
	}

	/** Takes back the full-screen video's state: its position, whether it plays and whether the tool bar shows. */
	public void onFullScreenExit(int playState, int position, boolean showToolBar) {
		videoView.seekTo(position);
		if (playState == STATE_PLAYING) {
			videoView.start();
		} else {
			videoView.pause();
		}
		if (showToolBar) {
			controls.show();
		} else {
			controls.hide();
		}
	}
}
