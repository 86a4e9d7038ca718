/*
 * Hosts the video picture and its controls inside a MultimediaActivity, to which it hands the
 * drawing surface, the seek bar listener and the play/pause and rotation requests. When the
 * surface is created it is passed straight to the activity; when it is destroyed the VideoCallback
 * hears of it. The player's notifications set the playing flag, and that flag drives the
 * play/pause icon and the surface background. Time updates set the time text and pick the subtitle
 * line for that moment from the current MediaPlayItem. The picture is sized from the stored aspect
 * ratio, or fills the screen when the callback reports full screen.
 */
package com.bravano.vvportal.multimedia.video;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.multimedia.DurationFormatter;
import com.bravano.vvportal.multimedia.MultimediaActivity;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.multimedia.subtitle.MediaItemHelper;
import com.bravano.vvportal.multimedia.subtitle.MediaPlayItem;
import com.bravano.vvportal.multimedia.subtitle.SubtitleLine;
import com.bravano.vvportal.util.ClickUtils;

/**
 * The course player's video: the picture on a surface the player draws on, its own bar (play,
 * seek, times, full screen) and the timed subtitle line. Seeking goes through the screen's bar
 * listener, so both bars seek alike.
 */
public class VideoFragment extends BaseFragment implements SurfaceHolder.Callback {

	/** What the video asks of its screen. */
	public interface VideoCallback {
		boolean isVideoPlaying();

		boolean isFullScreen();

		void onVideoSurfaceReleased();
	}

	/** True while the surface exists for the player to draw on. */
	public boolean ready;

	/**
	 * May stay null; every use checks it, and without it full screen reads as false and a surface
	 * release goes unreported.
	 */
	private VideoCallback callback;
	private SurfaceView surfaceView;
	/**
	 * Kept so resumePlayback can hand the same surface to the player again; it is null from
	 * surfaceDestroyed until the next surfaceCreated.
	 */
	private SurfaceHolder holder;
	private View controls;
	private View loading;
	private ImageView btnPlay;
	private SeekBar seekBar;
	private TextView tvCurTime;
	private TextView tvTotalTime;
	private TextView tvSubtitle;
	private MediaPlayItem mediaPlayItem;
	/**
	 * Set only by the notifications, pause and stopUi, and never read back from the player, so it
	 * shows what the fragment was last told.
	 */
	private boolean playing;
	/**
	 * Defaults to 16:9 until setAspectRatio receives two positive values.
	 */
	private int aspectWidth = 16;
	private int aspectHeight = 9;

	public static VideoFragment newInstance() {
		return new VideoFragment();
	}

	public void setCallback(VideoCallback callback) {
		this.callback = callback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_multimedia_video, container, false);
		surfaceView = view.findViewById(R.id.sv_multimedia_video);
		controls = view.findViewById(R.id.ll_multimedia_video_ctl);
		loading = view.findViewById(R.id.tv_multimedia_video_loading);
		btnPlay = view.findViewById(R.id.btn_multimedia_video_play);
		seekBar = view.findViewById(R.id.sb_multimedia_video);
		tvCurTime = view.findViewById(R.id.tv_multimedia_video_cur_time);
		tvTotalTime = view.findViewById(R.id.tv_multimedia_video_total_time);
		tvSubtitle = view.findViewById(R.id.tv_multimedia_video_subtitle);
		// Registered before the view is returned, so surfaceCreated fires as soon as the surface
		// exists.
		surfaceView.getHolder().addCallback(this);
		// The cast throws ClassCastException if the fragment is hosted by any other activity.
		MultimediaActivity activity = (MultimediaActivity) requireActivity();
		// The activity itself listens to this bar, so seeking here goes through the same code as
		// the screen's own bar.
		seekBar.setOnSeekBarChangeListener(activity);
		btnPlay.setOnClickListener(v -> activity.togglePlayPause());
		view.findViewById(R.id.btn_multimedia_video_zoom).setOnClickListener(v -> toggleFullScreen(activity));
		return view;
	}

	@Override
	public void surfaceCreated(SurfaceHolder h) {
		holder = h;
		ready = true;
		((MultimediaActivity) requireActivity()).setVideoSurface(h.getSurface());
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder h) {
		// The flag is cleared before the callback runs, so a callback that calls resumePlayback
		// hands over no surface.
		ready = false;
		holder = null;
		if (callback != null) callback.onVideoSurfaceReleased();
	}

	private void toggleFullScreen(MultimediaActivity activity) {
		// The orientation code is 2 when leaving full screen (portrait) and 1 when entering it
		// (landscape); the flag marks the rotation as requested by the zoom button.
		boolean full = callback != null && callback.isFullScreen();
		activity.realZoomClickFlag = true;
		activity.realZoomClickOrientation = full ? 2 : 1;
		if (full) {
			ClickUtils.setPortrait(activity);
		} else {
			ClickUtils.setLandscape(activity);
		}
	}

	/**
	 * Always asks for portrait, with the same flag and code that toggleFullScreen uses when
	 * leaving full screen.
	 */
	public void collapseFullScreen() {
		MultimediaActivity activity = (MultimediaActivity) requireActivity();
		activity.realZoomClickFlag = true;
		activity.realZoomClickOrientation = 2;
		ClickUtils.setPortrait(activity);
	}

	/** The player paused the video. */
	public void notifyPreparedNext() {
		showState(false);
	}

	/** The player plays the video (again). */
	public void notifyResumed() {
		showState(true);
	}

	/** The player stopped the video. */
	public void notifyPrepared() {
		showState(false);
	}

	/** The video played to its end. */
	public void notifyPlaying() {
		showState(false);
	}

	private void showState(boolean nowPlaying) {
		playing = nowPlaying;
		// Any of these notifications ends the loading state, so the indicator shown by prepareUi
		// is hidden here.
		if (loading != null) loading.setVisibility(View.GONE);
		refreshState();
	}

	public boolean isPlaying() {
		return playing;
	}

	/** The screen pauses: the bar shows the play button. */
	public void pause() {
		playing = false;
		refreshState();
	}

	/** Pauses the video itself when it plays. */
	public void pausePlayback() {
		// The check matters because togglePlayPause would start a paused video.
		if (playing && getActivity() != null) {
			((MultimediaActivity) getActivity()).togglePlayPause();
		}
	}

	/** Gives the player the surface again (after a lesson switch), when it exists. */
	public void resumePlayback() {
		if (ready && holder != null && getActivity() != null) {
			((MultimediaActivity) getActivity()).setVideoSurface(holder.getSurface());
		}
	}

	public void stopUi() {
		playing = false;
		if (loading != null) loading.setVisibility(View.GONE);
		// Both the played and the buffered parts of the bar go back to 0.
		setProgress(0);
		setSecondaryProgress(0);
		refreshState();
	}

	public void prepareUi() {
		if (loading != null) loading.setVisibility(View.VISIBLE);
	}

	/** Black behind the picture while none plays, clear while it does. */
	public void refreshBackground() {
		if (surfaceView != null) {
			// 0 is fully transparent, so the player's frames show through; 0xFF000000 is opaque
			// black.
			surfaceView.setBackgroundColor(playing ? 0 : 0xFF000000);
		}
	}

	public void refreshState() {
		if (btnPlay != null) {
			btnPlay.setImageResource(playing ? R.mipmap.btn_multimedia_pause : R.mipmap.btn_multimedia_play);
		}
		refreshBackground();
	}

	public void onShown() {
		refreshLayout();
		refreshState();
	}

	public void setAspectRatio(int width, int height) {
		// Non-positive sizes keep the previous ratio, but the layout is still refreshed.
		if (width > 0 && height > 0) {
			aspectWidth = width;
			aspectHeight = height;
		}
		refreshLayout();
	}

	/** Fits the picture to the width (full screen: to the screen) at the video's aspect. */
	public void refreshLayout() {
		// Before the view is created, or after it is gone, nothing is sized.
		if (surfaceView == null || getView() == null) return;
		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		if (callback != null && callback.isFullScreen()) {
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		} else {
			int width = getResources().getDisplayMetrics().widthPixels;
			lp.width = width;
			// Multiplying before dividing keeps integer precision: a width of 1080 at 16:9 gives
			// 1080 * 9 / 16 = 607.
			lp.height = width * aspectHeight / aspectWidth;
		}
		surfaceView.setLayoutParams(lp);
	}

	public void setLayoutVisible(boolean visible) {
		if (controls != null) controls.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setMediaPlayItem(MediaPlayItem item) {
		mediaPlayItem = item;
		// A null item clears the subtitle at once; a new item shows its text only from the next
		// setCurrentTime.
		if (item == null && tvSubtitle != null) tvSubtitle.setText(null);
	}

	/**
	 * The seek position is in milliseconds, while progress is passed straight to the bar on the
	 * bar's own scale.
	 */
	public void playLesson(Lesson lesson, int seekTo, int progress) {
		setAspectRatio(lesson.aspectWidth, lesson.aspectHeight);
		setDuration(lesson.duration);
		setCurrentTime(seekTo);
		setProgress(progress);
	}

	public void setProgress(int progress) {
		if (seekBar != null) seekBar.setProgress(progress);
	}

	public void setSecondaryProgress(int progress) {
		if (seekBar != null) seekBar.setSecondaryProgress(progress);
	}

	/** The time shown, and the subtitle line spoken then. */
	public void setCurrentTime(int ms) {
		if (tvCurTime != null) DurationFormatter.setTime(tvCurTime, ms);
		if (mediaPlayItem != null && tvSubtitle != null) {
			SubtitleLine line = MediaItemHelper.findLine(mediaPlayItem, ms);
			// A time with no subtitle line clears the text.
			tvSubtitle.setText(line != null ? line.text : null);
		}
	}

	public void setDuration(int ms) {
		if (tvTotalTime != null) DurationFormatter.setTime(tvTotalTime, ms);
	}

	public void setTimes(int current, int duration) {
		setCurrentTime(current);
		setDuration(duration);
	}
}
