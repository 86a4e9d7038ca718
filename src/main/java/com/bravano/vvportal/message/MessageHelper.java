/*
 * Keeps the reader's chosen font under the key "font" in the private "epubx_reader" preferences,
 * written with apply so the caller does not wait for the disk.
 */
package com.bravano.vvportal.message;

import android.content.Context;

import com.bravano.vvportal.MyApplication;

/** The reader's settings kept between openings. */
public class MessageHelper {

	public static void saveFont(String font) {
		MyApplication.instance.getSharedPreferences("epubx_reader", Context.MODE_PRIVATE).edit().putString("font", font).apply();
	}
}
