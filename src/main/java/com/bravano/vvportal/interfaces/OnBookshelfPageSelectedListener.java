package com.bravano.vvportal.interfaces;

/**
 * Told by the store screen when its bookshelf page becomes visible or is left. A selection may
 * carry a pending request to open one series (openSeries true, with its id and payed state).
 */
public interface OnBookshelfPageSelectedListener {

	void onBookshelfPageSelected(boolean openSeries, int id, int payed);

	void onBookshelfPageNotSelected();
}
