package com.bravano.vvportal.multimedia;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bravano.vvportal.multimedia.subtitle.AudioFragment;

/**
 * The course player's two pages: 0 the course (ViewerFragment), 1 the lesson's subtitles (AudioFragment).
 */
public class MultimediaPagerAdapter extends FragmentPagerAdapter {

	public MultimediaPagerAdapter(FragmentManager fm) {
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
	}

	@Override
	public Fragment getItem(int position) {
		return position == 0 ? new ViewerFragment() : new AudioFragment();
	}

	@Override
	public int getCount() {
		return 2;
	}

	/** The page at index, made and added now when the pager has not made it yet. */
	public Fragment getPageAt(ViewPager pager, int index) {
		startUpdate(pager);
		Fragment page = (Fragment) instantiateItem(pager, index);
		finishUpdate(pager);
		return page;
	}
}
