/*
 * Volley's ImageLoader calls getBitmap before loading a URL and putBitmap after a download; both
 * use the memory and disk caches that MyApplication holds.
 */
package com.bravano.vvportal.tools.image;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;
import com.bravano.vvportal.MyApplication;

/**
 * Volley's image cache over the app's memory and disk caches: memory first, then disk.
 */
public class ImageVolleyCache implements ImageLoader.ImageCache {

	@Override
	public Bitmap getBitmap(String url) {
		Bitmap bitmap = MyApplication.instance.mMemoryCache.get(url);
		if (bitmap == null) {
			bitmap = MyApplication.instance.mDiskCache.get(url);
			// A disk hit is copied into memory, so the next lookup does not decode the file again.
			if (bitmap != null) MyApplication.instance.mMemoryCache.put(url, bitmap);
		}
		return bitmap;
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		MyApplication.instance.mMemoryCache.put(url, bitmap);
		MyApplication.instance.mDiskCache.put(url, bitmap);
	}
}
