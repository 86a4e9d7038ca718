package com.bravano.vvportal.epubx.activity.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/** The WebView a chapter (or the hidden measuring copy) is drawn in: scripts on, no scroll bars. */
public class OverlayView extends WebView {

	@SuppressLint("SetJavaScriptEnabled")
	public OverlayView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setAllowFileAccess(true);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
	}
}
