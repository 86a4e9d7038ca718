package com.bravano.vvportal.image;

import android.graphics.Bitmap;

/**
 * Places that keep one loaded image (a cover) for whoever shows it.
 */
public class BitmapCache {

	public interface Holder {
		Bitmap getBitmap();

		void setBitmap(Bitmap bitmap);
	}
}
