package com.bravano.vvportal.epubx.activity.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bravano.vvportal.epubx.activity.state.EPubXState;

/** One page fragment per chapter; flow layout adds the end page after the last chapter, a trial's login or buy page. */
public class EPubPagerAdapter extends FragmentStatePagerAdapter {

	private final EPubXState state;
	private final int lastPage;
	private final boolean switchDraw;

	public EPubPagerAdapter(FragmentManager fm, EPubXState state, int lastPage, boolean switchDraw) {
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.state = state;
		this.lastPage = lastPage;
		this.switchDraw = switchDraw;
	}

	@Override
	public Fragment getItem(int position) {
		if (state.flowLayout && position == lastPage && state.bookInfo.trialType != 0) return TrailPageFragment.newInstance(state);
		return EPubXPageFragment.newInstance(state, switchDraw, position + 1);
	}

	@Override
	public int getCount() {
		return state.flowLayout ? lastPage + 1 : lastPage;
	}
}
