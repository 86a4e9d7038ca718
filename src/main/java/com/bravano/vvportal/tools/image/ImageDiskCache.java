/*
 * Stores bitmaps in the image folder of the cache directory, one file per key, named by the key's
 * MD5 so that any string, such as a URL, becomes a valid file name.
 */
package com.bravano.vvportal.tools.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.VVPMD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Images kept as PNG files in the app's cache folder, named by the MD5 of their key.
 */
public class ImageDiskCache {

	private final File dir;

	public ImageDiskCache() {
		dir = new File(MyApplication.instance.getCacheDir(), "image");
		dir.mkdirs();
	}

	public Bitmap get(String key) {
		File file = new File(dir, VVPMD5.md5(key));
		// A missing file gives null, which callers treat as a miss.
		return file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	public void put(String key, Bitmap bitmap) {
		try (FileOutputStream out = new FileOutputStream(new File(dir, VVPMD5.md5(key)))) {
			// PNG is lossless, so the quality value 100 has no effect on it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			LogTool.error(e);
		}
	}
}
