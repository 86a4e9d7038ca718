package com.bravano.vvportal.customview;

import android.content.Context;
import android.util.AttributeSet;

import com.flyco.tablayout.SlidingTabLayout;

/** The app's sliding tabs: the indicator and the selected tab's text take the page's theme colour. */
public class VVPSlidingTabLayout extends SlidingTabLayout {

	public VVPSlidingTabLayout(Context context) {
		super(context);
	}

	public VVPSlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setThemeColor(int color) {
		setIndicatorColor(color);
		setTextSelectColor(color);
	}
}
