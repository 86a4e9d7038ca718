/*
 * Pager adapter that creates a new EpubPageFragment for each position, with a page count supplied
 * from outside through setPositionCount rather than derived here.
 */
package com.bravano.vvportal.viewer.epubviewer.turning;

import android.app.Fragment;
import android.app.FragmentManager;
import androidx.legacy.app.FragmentStatePagerAdapter;

/**
 * ePub Pager适配器
 *
 */
public class EpubPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Stays 0 until setPositionCount is called, so the pager reports no pages before then.
	 */
	private int positionCount;

	public void setPositionCount(int posCount) {
		positionCount = posCount;
	}

	public EpubPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		EpubPageFragment pageFragment = EpubPageFragment.newInstance(position);
		return pageFragment;
	}

	@Override
	public int getCount() {
		return positionCount;
	}
}
