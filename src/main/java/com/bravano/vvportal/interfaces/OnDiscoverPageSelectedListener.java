package com.bravano.vvportal.interfaces;

/**
 * Told by the store screen when its discover page becomes the visible page.
 */
public interface OnDiscoverPageSelectedListener {

	void onDiscoverPageSelected();
}
