/*
 * Stand-in for the ZXing scanner screen (com.google.zxing.client.android.CaptureActivity): the
 * camera is a device that can't be had here. What the camera would see is the text in
 * seenText (set by whoever drives the app: a test or the start); the screen answers as the
 * scanner does: a web address gives result 2, any other text result 1, nothing seen result 3,
 * with the text in the extra "data".
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {

	/** What the camera sees; null is an empty frame. */
	public static String seenText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = seenText;
		if (text == null || text.isEmpty()) {
			setResult(3);
		} else {
			Intent data = new Intent();
			data.putExtra("data", text);
			setResult(text.startsWith("http://") || text.startsWith("https://") ? 2 : 1, data);
		}
		finish();
	}
}
