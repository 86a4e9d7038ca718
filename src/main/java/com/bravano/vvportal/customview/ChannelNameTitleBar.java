package com.bravano.vvportal.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The name bar above a channel row of the bookshelf.
 */
public class ChannelNameTitleBar extends TextView {

	public ChannelNameTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTitle(String title) {
		setText(title);
	}
}
