package com.bravano.vvportal.worker.uiworker;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

/**
 * Helpers for the store pages that keep an inner stack of child pages (recommend and discover).
 * A page is "at its top" while no child page is stacked on it.
 */
public class FragmentWorker {

	/**
	 * True when the recommend or discover page shows its own root, i.e. no child page is stacked
	 * in its child FragmentManager. A page not yet attached counts as at its top.
	 */
	public static boolean isTopOfRecDis(Fragment frag) {
		if (frag == null || frag.getActivity() == null || !frag.isAdded()) return true;
		return frag.getChildFragmentManager().getBackStackEntryCount() == 0;
	}

	/**
	 * Stacks a child page over the page's root in the container, so back pops it again.
	 */
	public static void pushChildFragment(Fragment parent, int containerId, Fragment child, String tag) {
		FragmentManager fm = parent.getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.add(containerId, child, tag);
		ft.addToBackStack(tag);
		ft.commitAllowingStateLoss();
		fm.executePendingTransactions();
	}

	/**
	 * Pops the top child page. Returns true when there was none, i.e. the page is at its top.
	 */
	public static boolean popChildFragment(Fragment parent) {
		FragmentManager fm = parent.getChildFragmentManager();
		if (fm.getBackStackEntryCount() == 0) return true;
		fm.popBackStackImmediate();
		return false;
	}

	/**
	 * Pops every child page, back to the page's root.
	 */
	public static void popAllChildFragments(Fragment parent) {
		FragmentManager fm = parent.getChildFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}
}
