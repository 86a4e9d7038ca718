/*
 * Converts between dp and pixels by the display density, rounding to the nearest: 10 dp at density
 * 2.5 is 25 px.
 */
package com.bravano.vvportal.epubx.util;

import android.content.Context;

public class UnitConverter {

	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static int pxToDp(Context context, int px) {
		return Math.round(px / context.getResources().getDisplayMetrics().density);
	}
}
