/*
 * Feeds a group's detail pager with exactly two pages: position 0 shows the group's intro and
 * position 1 its items, each made for the same group.
 */
package com.bravano.vvportal.microlib.detail;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.bravano.vvportal.microlib.model.MicroLibGroup;

/** The two tabs of a group: its intro (GroupDetailInfoFragment), then its items (GroupDetailMenuFragment). */
public class GroupDetailPagerAdapter extends FragmentPagerAdapter {

	private final MicroLibGroup group;

	public GroupDetailPagerAdapter(FragmentManager fm, MicroLibGroup group) {
		// With this behaviour only the shown tab reaches the resumed state, and the other tab
		// stays started.
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.group = group;
	}

	@NonNull
	@Override
	public Fragment getItem(int position) {
		return position == 0 ? GroupDetailInfoFragment.newInstance(group) : GroupDetailMenuFragment.newInstance(group);
	}

	@Override
	public int getCount() {
		return 2;
	}
}
