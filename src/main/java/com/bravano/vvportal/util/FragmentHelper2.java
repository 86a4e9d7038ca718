package com.bravano.vvportal.util;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/** Fragment transactions of the newer screens. */
public class FragmentHelper2 {

	/** A transaction whose fragments may be reordered (the pages over a screen come and go). */
	public static FragmentTransaction beginTransaction(FragmentManager fm) {
		return fm.beginTransaction().setReorderingAllowed(true);
	}

	/**
	 * Shows the page of the tag in the container over what is there (back closes it); a page not
	 * there yet is made: FRAG_FAVORITE is the micro library's favourites, told to the host.
	 */
	public static void showFragmentByTag(FragmentManager fm, String tag, android.app.Activity host, int containerId) {
		androidx.fragment.app.Fragment page = fm.findFragmentByTag(tag);
		FragmentTransaction ft = beginTransaction(fm);
		if (page == null) {
			if (!"FRAG_FAVORITE".equals(tag)) throw new IllegalArgumentException("no page for " + tag);
			com.bravano.vvportal.microlib.favorite.FavoriteFragment favorites = com.bravano.vvportal.microlib.favorite.FavoriteFragment.newInstance();
			if (host instanceof com.bravano.vvportal.callback.MicroLibActivityCallback) {
				favorites.setCallback((com.bravano.vvportal.callback.MicroLibActivityCallback) host);
			}
			page = favorites;
			ft.add(containerId, page, tag);
		}
		ft.show(page).addToBackStack(tag).commit();
	}
}
