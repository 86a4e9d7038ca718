package com.bravano.vvportal.worker.uiworker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.LogTool;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Sharing's helpers.
 */
public class ShareWorker {

	private static final int THUMB_SIZE = 150;

	/**
	 * The cover at coverUrl as a share thumbnail (at most 150 px on its long side): from the app's
	 * image caches, else fetched on a worker thread (5 s at most) and cached. Null when it can't be
	 * had: the share goes without an image.
	 */
	public static Bitmap getThumbBitmap(final String coverUrl) {
		if (TextUtils.isEmpty(coverUrl)) return null;
		MyApplication app = MyApplication.instance;
		Bitmap cover = app.mMemoryCache.get(coverUrl);
		if (cover == null) cover = app.mDiskCache.get(coverUrl);
		if (cover == null) {
			try {
				cover = app.executorService.submit(new Callable<Bitmap>() {
					@Override
					public Bitmap call() throws Exception {
						HttpURLConnection conn = (HttpURLConnection) new URL(coverUrl).openConnection();
						conn.setConnectTimeout(5000);
						conn.setReadTimeout(5000);
						try (InputStream in = conn.getInputStream()) {
							return BitmapFactory.decodeStream(in);
						} finally {
							conn.disconnect();
						}
					}
				}).get(5, TimeUnit.SECONDS);
			} catch (Exception e) {
				LogTool.error(e);
			}
			if (cover == null) return null;
			app.mMemoryCache.put(coverUrl, cover);
			app.mDiskCache.put(coverUrl, cover);
		}
		float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(cover.getWidth(), cover.getHeight()));
		return Bitmap.createScaledBitmap(cover, Math.max(1, Math.round(cover.getWidth() * scale)),
				Math.max(1, Math.round(cover.getHeight() * scale)), true);
	}
}
