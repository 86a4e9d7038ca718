package com.bravano.vvportal.callback;

/**
 * What a page shown over a screen asks of its host: to be closed.
 */
public interface MicroLibActivityCallback {

	void onFragmentClose();

	/** The top page closes itself. */
	default void popCurrentFragment() {
		onFragmentClose();
	}

	/** A page's title back closes it. */
	default void onBack() {
		onFragmentClose();
	}

	/** The favourites page closes itself. */
	default void onFavoriteClose() {
		onFragmentClose();
	}
}
