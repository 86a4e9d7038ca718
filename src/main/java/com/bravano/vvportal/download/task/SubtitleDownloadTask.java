/*
 * Downloads a subtitle over HTTP on AsyncTask's background thread into a ".part" file beside the
 * target, renames it into place only after the whole body is written, and reports the outcome on
 * the main thread through the callback. A non-200 answer, a cancel or any exception yields false.
 */
package com.bravano.vvportal.download.task;

import android.os.AsyncTask;

import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.util.DeviceChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads a video's subtitle file from its URL to DeviceChecker.getSubtitleFile(bookId, url). */
public class SubtitleDownloadTask extends AsyncTask<Void, Void, Boolean> {

	public interface Callback {
		void onSubtitleDownloaded(int bookId, String url);

		void onSubtitleDownloadFailed(int bookId, String url);
	}

	private final int bookId;
	private final String url;
	private Callback callback;

	public SubtitleDownloadTask(int bookId, String url, Callback callback) {
		this.bookId = bookId;
		this.url = url;
		this.callback = callback;
	}

	/**
	 * onPostExecute reads the callback only when the task ends, so it can be swapped or cleared to
	 * null while the download runs; null drops the result.
	 */
	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		File target = DeviceChecker.getSubtitleFile(bookId, url);
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			target.getParentFile().mkdirs();
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					// A cancelled AsyncTask gets onCancelled, not onPostExecute, so neither
					// callback fires then.
					if (isCancelled()) return false;
					out.write(buffer, 0, n);
				}
			}
			return part.renameTo(target);
		} catch (Exception e) {
			ErrorLogger.log(e);
			return false;
		} finally {
			if (connection != null) connection.disconnect();
			// Runs on every path: it clears a partial or unrenamed file, and after a successful
			// rename there is nothing left to delete.
			part.delete();
		}
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		if (callback == null) return;
		if (ok) {
			callback.onSubtitleDownloaded(bookId, url);
		} else {
			callback.onSubtitleDownloadFailed(bookId, url);
		}
	}
}
