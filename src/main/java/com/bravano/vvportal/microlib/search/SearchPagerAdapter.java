/*
 * Gives the search pager one results page per search tab, titled with the tab's name, and hands
 * every page the same search tag. Pages are made on demand from the tab list held here.
 */
package com.bravano.vvportal.microlib.search;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/** A results page (MicroLibAdvResultFragment) per search tab, titled with the tab's name, of the search (tag). */
public class SearchPagerAdapter extends FragmentStatePagerAdapter {

	private final List<SearchItem> tabs;
	private final String tag;

	public SearchPagerAdapter(FragmentManager fm, List<SearchItem> tabs, String tag) {
		// Since this is a state adapter, pages that are far from the shown one can be destroyed
		// and later rebuilt from their saved state. Only the shown page is resumed.
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.tabs = tabs;
		this.tag = tag;
	}

	@NonNull
	@Override
	public Fragment getItem(int position) {
		// The page is built from the tab and the shared tag.
		return MicroLibAdvResultFragment.newInstance(tabs.get(position), tag);
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return tabs.get(position).name;
	}
}
