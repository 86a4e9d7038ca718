package com.bravano.vvportal.viewer.pdfviewer.turning;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * One BookPageFragment per pager position, held in the activity's (framework) FragmentManager.
 * Fragments are added while their position is in the pager's window and removed when it leaves.
 * Each is tagged by container and position, so after the activity is recreated the fragment the
 * FragmentManager restored for a position is taken again instead of a second one.
 */
public class BookPagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private FragmentTransaction curTransaction;
    private Fragment currentPrimaryItem;

    /**
     * Stays 0 until setPositionCount is called.
     */
    private int positionCount;

    public BookPagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public void setPositionCount(int posCount) {
        positionCount = posCount;
    }

    @Override
    public int getCount() {
        return positionCount;
    }

    private static String makeTag(int containerId, int position) {
        return "book:page:" + containerId + ":" + position;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }

        String tag = makeTag(container.getId(), position);
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null && !fragment.isRemoving()) {
            if (fragment.isDetached()) {
                curTransaction.attach(fragment);
            }
        } else {
            fragment = BookPageFragment.newInstance(position);
            curTransaction.add(container.getId(), fragment, tag);
        }

        if (fragment != currentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        curTransaction.remove((Fragment) object);
        if (object == currentPrimaryItem) {
            currentPrimaryItem = null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem.setMenuVisibility(false);
                currentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (curTransaction != null) {
            curTransaction.commitAllowingStateLoss();
            curTransaction = null;
            // The pager needs the fragments' views before it lays them out.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
