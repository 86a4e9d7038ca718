package com.bravano.vvportal.viewpager.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.fragment.PersonalFragment;
import com.bravano.vvportal.fragment.bookstore.BookshelfFragment;
import com.bravano.vvportal.fragment.bookstore.DiscoverFragment;
import com.bravano.vvportal.fragment.bookstore.RecommendFragment;

/**
 * Pages of the store screen, kept as android.app fragments of the activity's FragmentManager.
 * The store has four pages (recommend, discover, bookshelf, personal); the light store has no
 * discover page, so its pages are recommend, bookshelf and personal. Each page is added once under
 * a tag made from the pager id and position, so instantiateItem finds the same fragment again,
 * also after the activity is recreated; pages leaving the offscreen limit are detached, not
 * removed.
 */
public class AdapterPrimary extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    private final boolean isLightStore;
    private FragmentTransaction mCurTransaction;
    private Fragment mCurrentPrimaryItem;

    public AdapterPrimary(FragmentManager fm, boolean isLightStore) {
        this.mFragmentManager = fm;
        this.isLightStore = isLightStore;
    }

    @Override
    public int getCount() {
        return isLightStore ? 3 : 4;
    }

    /**
     * Creates the page fragment for a position.
     */
    private Fragment getItem(int position) {
        if (isLightStore) {
            switch (position) {
                case 1:
                    return BookshelfFragment.newInstance();
                case 2:
                    return PersonalFragment.newInstance();
                default:
                    return RecommendFragment.newInstance();
            }
        }
        switch (position) {
            case 1:
                return DiscoverFragment.newInstance();
            case 2:
                return BookshelfFragment.newInstance();
            case 3:
                return PersonalFragment.newInstance();
            default:
                return RecommendFragment.newInstance();
        }
    }

    private static String makeFragmentName(int viewId, int position) {
        return "android:switcher:" + viewId + ":" + position;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String name = makeFragmentName(container.getId(), position);
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            // Already added (or added in the pending transaction after a commit): reattach when
            // it was detached.
            if (fragment.isDetached()) {
                if (mCurTransaction == null) mCurTransaction = mFragmentManager.beginTransaction();
                mCurTransaction.attach(fragment);
            }
        } else {
            if (mCurTransaction == null) mCurTransaction = mFragmentManager.beginTransaction();
            fragment = getItem(position);
            mCurTransaction.add(container.getId(), fragment, name);
            // Commit now, so a second lookup of the same position (the activity's getters) finds
            // the fragment by tag instead of creating another.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) mCurTransaction = mFragmentManager.beginTransaction();
        mCurTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
