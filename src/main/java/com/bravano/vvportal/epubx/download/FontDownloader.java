/*
 * Fetches one font file on the application's executor. It posts state 1 first, then streams the
 * response into a ".part" file in the fonts folder while posting percent progress. Only after the
 * whole body is written is the file renamed to its real name and state 3 posted. Any exception
 * deletes the partial file and posts state 0.
 */
package com.bravano.vvportal.epubx.download;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.epubx.event.DownloadProgressEvent;
import com.bravano.vvportal.epubx.event.DownloadUpdateEvent;
import com.bravano.vvportal.epubx.reader.PageManager;
import com.bravano.vvportal.worker.network.RequestWorker;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a reader font from the portal (GET <server>/epubx/fonts/<fileName>) into the fonts
 * folder, posting its state: 1 with the progress in percent, 3 when done, 0 with progress -1 on failure.
 */
public class FontDownloader {

	public void download(int fontId, long fileSize, String fileName) {
		EventBus.getDefault().post(new DownloadUpdateEvent(fontId, 1, 0));
		MyApplication.instance.executorService.execute(() -> {
			File dir = PageManager.fontDir();
			File part = new File(dir, fileName + ".part");
			try {
				dir.mkdirs();
				HttpURLConnection conn = (HttpURLConnection) new URL(RequestWorker.getServerUrl() + "/epubx/fonts/" + fileName).openConnection();
				// A non-200 response closes its error stream and the connection, then throws, so
				// it ends in the same failure path as a network error.
				if (conn.getResponseCode() != 200) {
					int code = conn.getResponseCode();
					InputStream err = conn.getErrorStream();
					if (err != null) err.close();
					conn.disconnect();
					throw new java.io.IOException("HTTP " + code);
				}
				// The server's Content-Length wins, and the caller's fileSize is used when the
				// length is unknown. If both are 0, progress stays 0. For example, 2048 of 8192
				// bytes gives 2048 * 100 / 8192 = 25.
				long size = conn.getContentLengthLong() > 0 ? conn.getContentLengthLong() : fileSize;
				long done = 0;
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0; ) {
						out.write(buf, 0, n);
						done += n;
						EventBus.getDefault().post(new DownloadProgressEvent(fontId, size > 0 ? done * 100 / size : 0));
					}
				}
				// renameTo reports failure by returning false, so it is turned into an exception
				// to reach the cleanup below.
				if (!part.renameTo(new File(dir, fileName))) throw new java.io.IOException("rename " + part);
				EventBus.getDefault().post(new DownloadUpdateEvent(fontId, 3, 100));
			} catch (Exception e) {
				part.delete();
				EventBus.getDefault().post(new DownloadUpdateEvent(fontId, 0, -1));
			}
		});
	}
}
