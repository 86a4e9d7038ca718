package com.bravano.vvportal.tools;

import android.text.TextUtils;
import android.widget.TextView;

/**
 * Text helpers for views.
 */
public class TextTool {

	/** Shows text, or nothing for a missing value (never the word "null"). */
	public static void setText(TextView tv, String text) {
		tv.setText(TextUtils.isEmpty(text) || "null".equals(text) ? "" : text);
	}
}
