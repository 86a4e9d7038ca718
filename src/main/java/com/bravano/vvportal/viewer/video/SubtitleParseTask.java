/*
 * doInBackground parses the file into a MediaPlayItem off the main thread, and onPostExecute hands
 * the result with its book id and url to whatever callback is set then.
 */
package com.bravano.vvportal.viewer.video;

import android.os.AsyncTask;

import com.bravano.vvportal.multimedia.subtitle.MediaItemHelper;
import com.bravano.vvportal.multimedia.subtitle.MediaPlayItem;
import com.bravano.vvportal.multimedia.subtitle.SubtitleData;

/** Reads a video's downloaded subtitle file (DeviceChecker.getSubtitleFile) into SubtitleData. */
public class SubtitleParseTask extends AsyncTask<Void, Void, SubtitleData> {

	public interface Callback {
		void onSubtitleParsed(int bookId, String url, SubtitleData data);
	}

	private final int bookId;
	private final String url;
	private Callback callback;

	public SubtitleParseTask(int bookId, String url, Callback callback) {
		this.bookId = bookId;
		this.url = url;
		this.callback = callback;
	}

	/**
	 * Swaps the receiver while the task runs; null drops the result.
	 */
	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected SubtitleData doInBackground(Void... voids) {
		MediaPlayItem parsed = MediaItemHelper.parseMediaPlayItem(bookId, 0, url);
		SubtitleData data = new SubtitleData();
		// A null parse result still yields empty data, never null.
		if (parsed != null) data.items.addAll(parsed.lines);
		return data;
	}

	@Override
	protected void onPostExecute(SubtitleData data) {
		if (callback != null) callback.onSubtitleParsed(bookId, url, data);
	}
}
