/*
 * Draws the video controls from a few flags and forwards each user action to one Callback. The
 * flags playing, subtitleOn, subtitleShown and fileStatus can be set before the view exists;
 * onCreateView applies them through the update methods, so a setter called early still shows once
 * the view is made. Setters called after that update the widgets directly. A null callback
 * silently drops clicks and seek events, but the time label still updates.
 */
package com.bravano.vvportal.multimedia.video;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravano.vvportal.R;

import java.util.Locale;

/**
 * The controls over a full-screen video: back, play/pause, the progress bar with the played and
 * total time, subtitles on/off, the video file's download, previous/next/playlist (hidden for a
 * single video) and close. Every action goes to the screen's Callback.
 */
public class VideoControllerFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	public interface Callback {
		void onBackClick();

		void onDownloadClick();

		void onPlayPauseClick();

		void onSubtitleClick();

		void onSeekPositionChanged(int seekBarCurPos);

		void onSeekStart();

		void onSeekStop();

		void onProgressChanged(int time, boolean fromUser);

		void onCloseClick();

		void onPrevClick();

		void onNextClick();

		void onPlaylistClick();
	}

	private Callback callback;
	private Button btnPlay;
	private Button btnSubtitle;
	private Button btnDownload;
	private TextView tvDownloadProgress;
	private TextView tvTime;
	private SeekBar seekBar;
	/**
	 * Video length in ms; it stays 0 until setDuration, so the time label reads 0:00 / 0:00 until
	 * then.
	 */
	private int duration;
	private boolean subtitleOn = true;
	private boolean subtitleShown = true;
	private boolean playing;
	/**
	 * An index into the button text table in updateFileStatus.
	 */
	private int fileStatus;

	/** single: one video, without previous, next and playlist; closable: with a close button. */
	public static VideoControllerFragment newInstance(boolean single, boolean closable) {
		// The arguments use literal keys that onCreateView reads back with the same strings.
		Bundle args = new Bundle();
		args.putBoolean("KEY_SINGLE", single);
		args.putBoolean("KEY_CLOSABLE", closable);
		VideoControllerFragment f = new VideoControllerFragment();
		f.setArguments(args);
		return f;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_video_controller, container, false);
		Bundle args = getArguments();
		// Missing arguments mean a single video without a close button.
		boolean single = args == null || args.getBoolean("KEY_SINGLE", true);
		boolean closable = args != null && args.getBoolean("KEY_CLOSABLE", false);
		btnPlay = root.findViewById(R.id.btn_video_play);
		btnSubtitle = root.findViewById(R.id.btn_video_subtitle);
		btnDownload = root.findViewById(R.id.btn_video_download);
		tvDownloadProgress = root.findViewById(R.id.tv_video_download_progress);
		tvTime = root.findViewById(R.id.tv_video_time);
		seekBar = root.findViewById(R.id.sb_video);
		seekBar.setOnSeekBarChangeListener(this);
		int[] buttons = {R.id.btn_video_back, R.id.btn_video_play, R.id.btn_video_subtitle, R.id.btn_video_download,
				R.id.btn_video_prev, R.id.btn_video_next, R.id.btn_video_playlist, R.id.btn_video_close};
		// Every button shares this fragment as its listener, and onClick tells them apart by id.
		for (int id : buttons) root.findViewById(id).setOnClickListener(this);
		int listVisibility = single ? View.GONE : View.VISIBLE;
		root.findViewById(R.id.btn_video_prev).setVisibility(listVisibility);
		root.findViewById(R.id.btn_video_next).setVisibility(listVisibility);
		root.findViewById(R.id.btn_video_playlist).setVisibility(listVisibility);
		root.findViewById(R.id.btn_video_close).setVisibility(closable ? View.VISIBLE : View.GONE);
		// Applies flags set before the view existed, such as hideSubtitleButton or setFileStatus.
		btnSubtitle.setVisibility(subtitleShown ? View.VISIBLE : View.GONE);
		updatePlay();
		updateSubtitle();
		updateFileStatus();
		return root;
	}

	@Override
	public void onClick(View v) {
		if (callback == null) return;
		int id = v.getId();
		if (id == R.id.btn_video_back) callback.onBackClick();
		else if (id == R.id.btn_video_play) callback.onPlayPauseClick();
		else if (id == R.id.btn_video_subtitle) callback.onSubtitleClick();
		else if (id == R.id.btn_video_download) callback.onDownloadClick();
		else if (id == R.id.btn_video_prev) callback.onPrevClick();
		else if (id == R.id.btn_video_next) callback.onNextClick();
		else if (id == R.id.btn_video_playlist) callback.onPlaylistClick();
		else if (id == R.id.btn_video_close) callback.onCloseClick();
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		// The time label follows every progress change, including ones from setProgress, before
		// the callback is checked.
		updateTime(progress);
		if (callback == null) return;
		// Only a drag or tap by the user reports a seek position; onProgressChanged goes to the
		// callback in both cases, with the fromUser flag.
		if (fromUser) callback.onSeekPositionChanged(progress);
		callback.onProgressChanged(progress, fromUser);
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
		if (callback != null) callback.onSeekStart();
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		if (callback != null) callback.onSeekStop();
	}

	/** The video is held (its file is being downloaded): the controls show it paused. */
	public void pause() {
		showPausedState();
	}

	public void showPlayingState() {
		playing = true;
		updatePlay();
	}

	public void showPausedState() {
		playing = false;
		updatePlay();
	}

	/**
	 * Progress is in the seek bar's own units; updateTime scales it to time through the bar's max.
	 */
	public void setProgress(int progress) {
		if (seekBar != null) seekBar.setProgress(progress);
	}

	public void setSecondaryProgress(int progress) {
		if (seekBar != null) seekBar.setSecondaryProgress(progress);
	}

	public void resetProgress() {
		setProgress(0);
	}

	/** The video's length in ms, for the time shown. */
	public void setDuration(int duration) {
		this.duration = duration;
		// Redraws the label at the current progress so the new length shows at once.
		if (seekBar != null) updateTime(seekBar.getProgress());
	}

	public void setSubtitleOn() {
		subtitleOn = true;
		updateSubtitle();
	}

	public void setSubtitleOff() {
		subtitleOn = false;
		updateSubtitle();
	}

	public void showSubtitleButton() {
		subtitleShown = true;
		if (btnSubtitle != null) btnSubtitle.setVisibility(View.VISIBLE);
	}

	public void hideSubtitleButton() {
		subtitleShown = false;
		if (btnSubtitle != null) btnSubtitle.setVisibility(View.GONE);
	}

	/** 0 not downloaded, 1 downloading, 2 stopped, 3 downloaded, 4 waiting, 5 failed. */
	public void setFileStatus(int status) {
		fileStatus = status;
		updateFileStatus();
	}

	public void setDownloadProgressText(String text) {
		if (tvDownloadProgress != null) tvDownloadProgress.setText(text);
	}

	private void updatePlay() {
		if (btnPlay != null) btnPlay.setText(playing ? R.string.video_ctrl_pause : R.string.video_ctrl_play);
	}

	private void updateSubtitle() {
		if (btnSubtitle != null) btnSubtitle.setText(subtitleOn ? R.string.video_ctrl_subtitle_on : R.string.video_ctrl_subtitle_off);
	}

	private void updateFileStatus() {
		if (btnDownload == null) return;
		// Ordered by status code: stopped (2) shows the same download text as not downloaded (0),
		// and failed (5) offers a retry.
		int[] texts = {R.string.video_ctrl_download, R.string.video_ctrl_download_stop, R.string.video_ctrl_download,
				R.string.video_ctrl_downloaded, R.string.video_ctrl_download_wait, R.string.video_ctrl_download_retry};
		// Any code outside 0 to 5 falls back to the first text.
		btnDownload.setText(texts[fileStatus >= 0 && fileStatus < texts.length ? fileStatus : 0]);
		// Only a finished download disables the button.
		btnDownload.setEnabled(fileStatus != 3);
		// The progress text shows while downloading and after the download; every other state
		// hides it.
		tvDownloadProgress.setVisibility(fileStatus == 1 || fileStatus == 3 ? View.VISIBLE : View.GONE);
	}

	private void updateTime(int progress) {
		if (tvTime == null || seekBar == null) return;
		// A max of 0 is treated as 1 so the division below never divides by zero.
		int max = Math.max(seekBar.getMax(), 1);
		// The product is taken in long so progress times duration can't overflow int; for example
		// max 1000, progress 250 and duration 200000 ms give 50000 ms, so 50 s played.
		int played = (int) ((long) progress * duration / max) / 1000;
		int total = duration / 1000;
		// Minutes are not wrapped into hours, so 3725 s shows as 62:05; Locale.US keeps the digits
		// ASCII.
		tvTime.setText(String.format(Locale.US, "%d:%02d / %d:%02d", played / 60, played % 60, total / 60, total % 60));
	}
}
