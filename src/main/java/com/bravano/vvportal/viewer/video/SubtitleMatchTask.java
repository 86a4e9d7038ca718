/*
 * The constructor fixes data, position and callback; doInBackground scans off the main thread and
 * onPostExecute passes the result, which may be null, to the callback.
 */
package com.bravano.vvportal.viewer.video;

import android.os.AsyncTask;

import com.bravano.vvportal.multimedia.subtitle.SubtitleData;
import com.bravano.vvportal.multimedia.subtitle.SubtitleLine;

/** Finds the subtitle line shown at a position (ms): the last line starting at or before it, or none. */
public class SubtitleMatchTask extends AsyncTask<Void, Void, SubtitleLine> {

	public interface Callback {
		void onSubtitleMatched(SubtitleLine item);
	}

	private final SubtitleData data;
	private final int position;
	private final Callback callback;

	public SubtitleMatchTask(SubtitleData data, int position, Callback callback) {
		this.data = data;
		this.position = position;
		this.callback = callback;
	}

	@Override
	protected SubtitleLine doInBackground(Void... voids) {
		SubtitleLine shown = null;
		if (data == null) return null;
		for (SubtitleLine line : data.items) {
			// Stops at the first line starting after position, so items must be sorted by start:
			// lines at 0, 2000, 5000 with position 3000 give the 2000 line.
			if (line.start > position) break;
			shown = line;
		}
		return shown;
	}

	@Override
	protected void onPostExecute(SubtitleLine line) {
		if (callback != null) callback.onSubtitleMatched(line);
	}
}
