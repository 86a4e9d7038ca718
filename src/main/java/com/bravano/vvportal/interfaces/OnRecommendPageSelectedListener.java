package com.bravano.vvportal.interfaces;

/**
 * Told by the store screen when its recommend page becomes the visible page.
 */
public interface OnRecommendPageSelectedListener {

	void onRecommendPageSelected();
}
