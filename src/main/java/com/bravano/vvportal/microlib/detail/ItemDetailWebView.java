package com.bravano.vvportal.microlib.detail;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view of an item's content inside a scrolling page: it is as tall as its content, so the
 * page around it scrolls instead of the view.
 */
public class ItemDetailWebView extends WebView {

	public ItemDetailWebView(Context context) {
		super(context);
		setVerticalScrollBarEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);
	}
}
