package com.bravano.vvportal.viewer.pdfviewer.util;

import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Small helpers shared by the PDF and EPUB viewers: image view release, unit conversion and matrix
 * reads.
 */
public class CommonUtil {

	/**
	 * Takes the image off the view. The bitmap is not recycled here, because a pager may still
	 * show it in another view while this one is being released.
	 */
	public static void clearImageView(ImageView imageView) {
		if (imageView == null) return;
		Drawable drawable = imageView.getDrawable();
		imageView.setImageDrawable(null);
		if (drawable instanceof BitmapDrawable) {
			((BitmapDrawable) drawable).setCallback(null);
		}
	}

	/**
	 * Points (1/72 inch) to pixels: a density of 2 (320 dpi) turns 24 pt into 24 * 320 / 72 = 106
	 * px (truncated).
	 */
	public static int pt2px(int pt, float density) {
		return (int) (pt * density * 160f / 72f);
	}

	public static float getScaleX(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * The x translation of the matrix, rounded to whole pixels.
	 */
	public static int getTransX(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		return Math.round(values[Matrix.MTRANS_X]);
	}

	/**
	 * The y translation of the matrix, rounded to whole pixels.
	 */
	public static int getTransY(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		return Math.round(values[Matrix.MTRANS_Y]);
	}
}
