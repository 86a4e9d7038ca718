package com.bravano.vvportal.interfaces;

/**
 * Told by the bookshelf and store screens when the personal page becomes the visible page and when
 * another page replaces it.
 */
public interface OnPersonalPageSelectedListener {

	void onPersonalPageSelected();

	void onPersonalPageNotSelected();
}
