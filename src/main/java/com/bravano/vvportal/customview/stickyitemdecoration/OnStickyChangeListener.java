package com.bravano.vvportal.customview.stickyitemdecoration;

/** The stuck header: none above the list's first row, or shown, pushed up by offset pixels (0 or less). */
public interface OnStickyChangeListener {

	void onInvisible();

	void onScrollable(int offset);
}
