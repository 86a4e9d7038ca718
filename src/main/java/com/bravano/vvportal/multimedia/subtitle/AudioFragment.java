package com.bravano.vvportal.multimedia.subtitle;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.multimedia.MultimediaActivity;

/**
 * The course player's second page: the audio lesson's subtitles, the line being spoken marked and
 * scrolled to. When the lesson pauses, the scrolling stops where it is.
 */
public class AudioFragment extends BaseFragment {

	private static final int COLOR_LINE = Color.parseColor("#9E9E9E");
	private static final int COLOR_CURRENT = Color.parseColor("#1565C0");

	private ScrollView scroll;
	private LinearLayout lines;
	private MediaItem item;
	private int current = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_multimedia_audio, container, false);
		scroll = view.findViewById(R.id.sv_multimedia_audio);
		lines = view.findViewById(R.id.ll_multimedia_audio_lines);
		reloadData();
		refreshView();
		return view;
	}

	/** Takes the subtitles of the lesson the player has now. */
	public void reloadData() {
		MultimediaActivity activity = (MultimediaActivity) getActivity();
		item = activity != null ? activity.getMediaItem() : null;
		current = -1;
	}

	public void refreshView() {
		if (lines == null) return;
		lines.removeAllViews();
		if (item == null) return;
		for (SubtitleLine line : item.lines) {
			TextView tv = new TextView(lines.getContext());
			tv.setText(line.text);
			tv.setTextColor(COLOR_LINE);
			tv.setPadding(0, 8, 0, 8);
			lines.addView(tv);
		}
	}

	/** Marks line index as the one being spoken. */
	public void setValue(int index) {
		if (lines == null || item == null || item.isPlainText) return;
		if (current >= 0 && current < lines.getChildCount()) {
			((TextView) lines.getChildAt(current)).setTextColor(COLOR_LINE);
		}
		current = index;
		if (index >= 0 && index < lines.getChildCount()) {
			TextView tv = (TextView) lines.getChildAt(index);
			tv.setTextColor(COLOR_CURRENT);
			scroll.smoothScrollTo(0, Math.max(0, tv.getTop() - scroll.getHeight() / 2));
		}
	}

	public void pause() {
		if (scroll != null) scroll.fling(0);
	}
}
