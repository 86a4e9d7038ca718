/*
 * Runs the store's main screen, a pager of recommend, discover, bookshelf and personal pages
 * switched by swipes or by the bottom bar. Pages are tracked by page codes rather than pager
 * positions, and two mapping methods convert between them, with the light store using different
 * codes for bookshelf and personal. Every selection goes through PrimaryPagerListener, which
 * updates the bar and curFakePage, decides whether swiping stays enabled, and notifies the
 * listeners that fragments register. Fragments call back in to jump to the bookshelf, open books
 * or QR results, lock the pager or hide the bar, and the back key first unwinds the current page's
 * own fragment stack before a two-press quit.
 */
package com.bravano.vvportal.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.BookStoreBottomBar;
import com.bravano.vvportal.customview.PrimaryPager;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.QRResult;
import com.bravano.vvportal.fragment.PersonalFragment;
import com.bravano.vvportal.fragment.bookstore.DiscoverFragment;
import com.bravano.vvportal.fragment.bookstore.RecommendFragment;
import com.bravano.vvportal.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.interfaces.OnBookshelfPageSelectedListener;
import com.bravano.vvportal.interfaces.OnDiscoverPageSelectedListener;
import com.bravano.vvportal.interfaces.OnRecommendPageSelectedListener;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewpager.PrimaryPagerTransformer;
import com.bravano.vvportal.viewpager.VVPPagerScroller;
import com.bravano.vvportal.viewpager.adapter.AdapterPrimary;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;

import java.lang.reflect.Field;

public class BookStoreActivity extends VVPBookshelfActivity implements BookStoreBottomBar.OnBottomBarClickListener, VVPAlertDialog.OnAlertBtnClickListener {

    /**
     * Bundle key for the selected bottom button, saved and restored so the bar shows the same tab
     * after recreation.
     */
    private static final String KEY_BOTTOM_BTN = "key_bottom_btn";

    /**
     * Set once in onCreate; it picks the page codes and the adapter layout, and disables discover
     * refreshes.
     */
    private boolean isLightStore;
    // viewpager适配器
    private AdapterPrimary primaryPagerAdapter;

    /**
     * Created in onCreate on the main thread; every pending post is dropped in onDestroy.
     */
    private Handler mHandler;

    // 显示主页面
    private PrimaryPager mViewPager;
    // 底部条
    private BookStoreBottomBar mBookStoreBottomBar;

    // 指定跳转标签
    private boolean openSeriesFlag;
    /**
     * With openSeriesFlag, the series to open on the bookshelf; handed to the bookshelf listener
     * on its next selection, then reset to flag false, id -1, payed 1.
     */
    private int openSeriesId;
    private int openSeriesPayed;

    private PrimaryPagerListener mPrimaryPagerListener;
    private OnRecommendPageSelectedListener mOnRecommendPageSelectedListener;
    private OnDiscoverPageSelectedListener mOnDiscoverPageSelectedListener;
    private OnBookshelfPageSelectedListener mOnBookshelfPageSelectedListener;

    /**
     * Swapped into the pager by reflection; its duration is 0 for bottom-bar jumps and back to 400
     * ms once a page is selected.
     */
    private VVPPagerScroller mScroller;

    /**
     * Set true only in onSaveInstanceState, so an onDestroy that follows a state save leaves
     * downloads running; restore and a confirmed quit set it back to false.
     */
    private boolean stopDownloadFlag;
    /**
     * Page codes: recommend 0, discover 101, bookshelf 102 (201 in the light store), personal 103
     * (202 in the light store); curFakePage is compared only against these, never against pager
     * positions.
     */
    private int fakePageRecommend;
    private int fakePageBookshelf;
    private int fakePageDiscover;
    private int fakePagePersonal;

    @Override
    protected void onDestroy() {
        // Removes posted page switches so none runs after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        if (!stopDownloadFlag)
            BookViewerWorker.getInstance().stopDownloadAll();

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks that this instance may be recreated, so the onDestroy that follows skips
        // stopDownloadAll.
        stopDownloadFlag = true;
        outState.putInt(KEY_BOTTOM_BTN, mBookStoreBottomBar.currentBtn);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        stopDownloadFlag = false;
        // Runs after onCreate, so the views exist; on recreation this replaces the initBtn call
        // skipped in onCreate.
        mBookStoreBottomBar.currentBtn = savedInstanceState.getInt(KEY_BOTTOM_BTN);
        mBookStoreBottomBar.changeBtnToSelect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_store);

        // app type 5 is the light store, which uses its own bookshelf/personal page ids
        isLightStore = MyApplication.instance.appInfo.appType == 5;

        fakePageRecommend = 0;
        // For example, the bookshelf code is 201 in the light store and 102 otherwise; discover
        // stays 101 in both.
        fakePageBookshelf = isLightStore ? 201 : 102;
        fakePagePersonal = isLightStore ? 202 : 103;
        fakePageDiscover = 101;

        getViews();
        initFields();

        // Only a fresh launch initialises the bar; after recreation onRestoreInstanceState selects
        // the saved button instead.
        if (savedInstanceState == null) {
            mBookStoreBottomBar.initBtn();
        }
        setViews();
    }

    /**
     * Inverse of getPositionByFakePage. In the normal store positions 1, 2, 3 give 101, 102, 103;
     * in the light store 1 gives 201 and 2 gives 202, so position 1 there is the bookshelf.
     * Position 0 and any other value give 0, the recommend code.
     */
    private int getFakePageFromPosition(int position) {
        int fakePage;
        switch (position) {
            case 1:
                fakePage = isLightStore ? 201 : 101;
                break;
            case 2:
                fakePage = isLightStore ? 202 : 102;
                break;
            case 3:
                fakePage = 103;
                break;
            default:
                fakePage = 0;
                break;
        }
        return fakePage;
    }

    /**
     * Works for both store types because 201 and 202 differ from 101 and 102; for example 201 and
     * 101 both map to position 1, 102 and 202 to position 2, and an unknown code falls back to
     * position 0.
     */
    private int getPositionByFakePage(int fakePage) {
        int position;
        switch (fakePage) {
            case 101:
            case 201:
                position = 1;
                break;
            case 102:
            case 202:
                position = 2;
                break;
            case 103:
                position = 3;
                break;
            default:
                position = 0;
                break;
        }
        return position;
    }

    private void initFields() {
        mHandler = new Handler();
        stopDownloadFlag = false;
    }

    private void getViews() {
        mViewPager = (PrimaryPager) findViewById(R.id.pager_primary_fragment);
        mBookStoreBottomBar = (BookStoreBottomBar) findViewById(R.id.rl_bottom_bar);
    }

    private void setViews() {
        mPrimaryPagerListener = new PrimaryPagerListener();
        setListeners();
        setViewPager();
    }

    private void setListeners() {
        mViewPager.addOnPageChangeListener(mPrimaryPagerListener);
        mBookStoreBottomBar.setOnBottomBarClickListener(this);
    }

    private void setViewPager() {
        // Keeps three pages on each side of the current one alive instead of rebuilding them on
        // each swipe.
        mViewPager.setOffscreenPageLimit(3);
        primaryPagerAdapter = new AdapterPrimary(fragmentManager, isLightStore);
        // The custom scroller goes in before the adapter is attached.
        initViewPagerScroll();
        mViewPager.setAdapter(primaryPagerAdapter);
        mViewPager.setPageTransformer(true, new PrimaryPagerTransformer());
        // Posted so it runs after the work already queued on the main thread, when fragments may
        // have registered their listeners; it announces the starting recommend page, and the null
        // checks skip it if no listener is set yet.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                if (mOnRecommendPageSelectedListener != null && curFakePage == fakePageRecommend) {
                    mOnRecommendPageSelectedListener.onRecommendPageSelected();
                    if (mOnBookshelfPageSelectedListener != null)
                        mOnBookshelfPageSelectedListener.onBookshelfPageNotSelected();
                }
            }
        });
    }

    private void initViewPagerScroll() {
        try {
            // ViewPager keeps its scroller in a private field, so reflection is the only way to
            // change the scroll duration here.
            Field mScrollerField = ViewPager.class.getDeclaredField("mScroller");
            mScrollerField.setAccessible(true);
            mScroller = new VVPPagerScroller(mViewPager.getContext());
            mScrollerField.set(mViewPager, mScroller);
            // 400 ms is the swipe duration; if the field cannot be found or set, the error is only
            // printed.
            mScroller.mScrollDuration = 400;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without a logged-in member. Otherwise it stores the series to open, adds it to
     * the collection asynchronously without waiting, then switches to the bookshelf.
     */
    public void travelPageToBookshelfAndAddColl(int seriesId, int seriesPayed, String seriesIdentifier, int companyId, String companyIdentifier) {
        if (MyApplication.instance.member != null) {
            openSeriesFlag = true;
            openSeriesId = seriesId;
            openSeriesPayed = seriesPayed;

            DatabaseWorker.addCollAsync(MyApplication.instance.member.id, seriesId, 2, companyId, companyIdentifier, seriesIdentifier, null);
            // Posted, so the page switch runs on a later main-thread pass after the caller
            // returns.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setPageToBS();
                }
            });
        }
    }

    private void setPageToBS() {
        mBookStoreBottomBar.setBookshelf();
        // The bar is set first; the pager change then fires onPageSelected, which sets it again
        // and notifies the bookshelf listener with the pending series.
        mViewPager.setCurrentItem(getPositionByFakePage(fakePageBookshelf));
    }

    /**
     * Like travelPageToBookshelfAndAddColl, but built from the QR result, which is passed along to
     * the collection add; the open-series fields are left untouched.
     */
    public void qrAddShelf(QRResult qrResult) {
        if (MyApplication.instance.member != null) {
            DatabaseWorker.addCollAsync(MyApplication.instance.member.id, qrResult.itemId, qrResult.itemType, qrResult.companyId,
                    qrResult.companyIdentifier, qrResult.itemIdentifier, qrResult);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setPageToBS();
                }
            });
        }
    }

    /**
     * Opens a store book as the shelf does: without trial pages, a paid book not bought asks to pay
     * first and a members' book asks a guest to log in; any other book goes to its loading screen.
     */
    public void openBook(Book book) {
        // Codes from UITool.openAction: 2 opens the pay fragment, but only with a network,
        // otherwise it shows an error toast; 1 shows the login dialog; anything else opens the
        // book.
        int freeType = UITool.openAction(book);
        if (freeType == 2) {
            if (RequestWorker.networkIsAvailable())
                showPayFragment(book.id, 1, book.type, book.name, book.companyIdentifier, book.identifier, book.companyId, book.cover);
            else
                networkErrorToast();
        } else if (freeType == 1) {
            showLoginDialog();
        } else {
            BookViewerWorker.getInstance().openBookLoadingAct(this, book.id, false, book.companyId,
                    book.companyIdentifier, book.identifier, book.type);
        }
    }

    /**
     * Acts only on the recommend or discover page and is ignored elsewhere; item type 1 opens a
     * book detail, and any other type opens a series fragment with an empty third argument.
     */
    public void qrOpenDetail(QRResult qrResult) {

        if (curFakePage == fakePageRecommend) {
            RecommendFragment frag = getRecommendFragment();
            if (frag != null) {
                if (qrResult.itemType == 1) {
                    frag.addBookDetailFragment(qrResult.itemId, qrResult.companyId, qrResult.companyIdentifier, qrResult.itemIdentifier);
                } else {
                    frag.addSeriesFrag(qrResult.itemId, qrResult.itemIdentifier, "");
                }
            }
        } else if (curFakePage == fakePageDiscover) {
            DiscoverFragment frag = getDiscoverFragment();
            if (frag != null) {
                if (qrResult.itemType == 1) {
                    frag.addBookDetailFragment(qrResult.itemId, qrResult.companyId, qrResult.companyIdentifier, qrResult.itemIdentifier);
                } else {
                    frag.addSeriesFrag(qrResult.itemId, qrResult.itemIdentifier, "");
                }
            }
        }
    }

    @Override
    public void onBottomBarClick(View v) {
        // A tab tap jumps with no animation; onPageSelected restores 400 ms, so swipes still
        // animate.
        mScroller.mScrollDuration = 0;
        // Brings any login dialog to the top before the page changes.
        DialogFragmentWorker.popLoginToTop(fragmentManager);
        setToTargetPage(v);
    }

    private void setToTargetPage(View v) {
        // Tapping the tab already shown pops recommend or discover back to its root fragment; on
        // bookshelf or personal it does nothing.
        switch (v.getId()) {
            case R.id.btn_recommend:
                if (curFakePage == fakePageRecommend) {
                    RecommendFragment frag = getRecommendFragment();
                    if (frag != null)
                        frag.popToRec();
                } else {
                    mBookStoreBottomBar.setRecommend();
                    mViewPager.setCurrentItem(getPositionByFakePage(fakePageRecommend));
                }
                break;
            case R.id.btn_discover:
                if (curFakePage == fakePageDiscover) {
                    DiscoverFragment frag = getDiscoverFragment();
                    if (frag != null)
                        frag.popToDis();
                } else {
                    mBookStoreBottomBar.setDiscover();
                    mViewPager.setCurrentItem(getPositionByFakePage(fakePageDiscover));
                }
                break;
            case R.id.btn_bookshelf:
                if (curFakePage != fakePageBookshelf) {
                    mBookStoreBottomBar.setBookshelf();
                    mViewPager.setCurrentItem(getPositionByFakePage(fakePageBookshelf));
                }
                break;
            case R.id.btn_personal:
                if (curFakePage != fakePagePersonal) {
                    mBookStoreBottomBar.setPersonal();
                    mViewPager.setCurrentItem(getPositionByFakePage(fakePagePersonal));
                }
                break;
        }
    }

    public void refreshPopDataFromDb() {
        // In the light store code 101 maps to position 1, which holds the bookshelf, so there is
        // no discover page to refresh.
        if (!isLightStore) {
            DiscoverFragment f = getDiscoverFragment();
            if (f != null) f.refreshPopDataFromDb();
        }
    }

    public void refreshRecDataFromDb() {
        RecommendFragment f = getRecommendFragment();
        if (f != null) f.getRecDataFromDataFragment(true, false, false);
    }

    private RecommendFragment getRecommendFragment() {
        // Each getter asks the adapter for the fragment at the position mapped from its page code
        // and casts it to the page's type.
        return (RecommendFragment) primaryPagerAdapter.instantiateItem(mViewPager, getPositionByFakePage(fakePageRecommend));
    }

    private DiscoverFragment getDiscoverFragment() {
        return (DiscoverFragment) primaryPagerAdapter.instantiateItem(mViewPager, getPositionByFakePage(fakePageDiscover));
    }

    private PersonalFragment getPersonalFragment() {
        return (PersonalFragment) primaryPagerAdapter.instantiateItem(mViewPager, getPositionByFakePage(fakePagePersonal));
    }

    @Override
    public void onBackPressed() {
        // With an empty activity back stack, back goes to the current page's own fragment stack
        // and then to the quit check; with entries, it goes to super only when the login dialog is
        // on top, and otherwise does nothing.
        int backStackCount = fragmentManager.getBackStackEntryCount();

        if (backStackCount == 0)
            whetherCheckQuit();
        else if (UITool.loginDialogIsTop(fragmentManager))
            super.onBackPressed();
    }

    private void whetherCheckQuit() {
        // check stays true on the bookshelf page, when the fragment lookup returns null, or when
        // the pop method returns true; only a false result skips the quit check.
        boolean check = true;
        if (curFakePage == fakePageRecommend) {
            RecommendFragment frag = getRecommendFragment();
            if (frag != null) {
                boolean isTop = frag.popRecFrag();
                if (!isTop) check = false;
            }
        } else if (curFakePage == fakePageDiscover) {
            DiscoverFragment frag = getDiscoverFragment();
            if (frag != null) {
                boolean isTop = frag.popDisFrag();
                if (!isTop) check = false;
            }
        } else if (curFakePage == fakePagePersonal) {
            PersonalFragment frag = getPersonalFragment();
            if (frag != null) {
                boolean isTop = frag.popChildFragment();
                if (!isTop) check = false;
            }
        }

        if (check) checkQuitTime();
    }

    private void checkQuitTime() {
        long currentTime = System.currentTimeMillis();
        // Quit needs two presses within 2000 ms; e.g. a press at 10000 ms shows the toast, 11500
        // ms (1500 later) quits, but 12500 ms (2500 later) shows the toast again and restarts the
        // window.
        if (currentTime - backKeyTouchTime > 2000L) {
            showToast(R.string.primary_back_key);
            backKeyTouchTime = currentTime;
        } else {
            // Cleared so onDestroy stops all downloads when the user really quits.
            stopDownloadFlag = false;
            super.onBackPressed();
        }
    }

    /**
     * Swiping is always allowed on bookshelf and personal; on recommend and discover only when
     * FragmentWorker.isTopOfRecDis says the fragment is at its top; a null fragment or an
     * unmatched code allows it.
     */
    private void checkPagerScroll(int fakePage) {

        Fragment frag = null;

        if (fakePage == fakePagePersonal || fakePage == fakePageBookshelf)
            setPagerScroll(true);
        else {
            if (fakePage == fakePageRecommend) {
                frag = getRecommendFragment();
            } else if (fakePage == fakePageDiscover) {
                frag = getDiscoverFragment();
            }
            if (frag != null) {
                if (FragmentWorker.isTopOfRecDis(frag))
                    setPagerScroll(true);
                else
                    setPagerScroll(false);
            } else setPagerScroll(true);
        }
    }

    public void setPagerScroll(boolean canScroll) {
        mViewPager.isCanScroll = canScroll;
    }

    /** A page over the store holds the pager while it is touched, and lets it go after. */
    public void lockPager() {
        setPagerScroll(false);
    }

    /**
     * Recomputes the rule for the current page rather than simply enabling swipes.
     */
    public void unlockPager() {
        checkPagerScroll(curFakePage);
    }

    // viewPager翻页回调监听
    class PrimaryPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {

            // Restores the animation that a bottom-bar tap set to 0.
            mScroller.mScrollDuration = 400;
            int fakePage = getFakePageFromPosition(position);
            // Codes 101 and 103 only arise in the normal store and 201 and 202 only in the light
            // store, given getFakePageFromPosition.
            switch (fakePage) {
                case 0:
                    mBookStoreBottomBar.setRecommend();
                    curFakePage = fakePageRecommend;
                    break;
                case 101:
                    mBookStoreBottomBar.setDiscover();
                    curFakePage = fakePageDiscover;
                    break;
                case 102:
                case 201:
                    mBookStoreBottomBar.setBookshelf();
                    curFakePage = fakePageBookshelf;
                    break;
                case 103:
                case 202:
                    mBookStoreBottomBar.setPersonal();
                    curFakePage = fakePagePersonal;
                    break;
            }
            // curFakePage must be set before these two calls, which use it indirectly through the
            // getters and listeners.
            checkPagerScroll(fakePage);
            callPageSelectedListener(fakePage);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Calls the listeners without null checks, so all of them must be registered before the first
     * page change.
     */
    private void callPageSelectedListener(int fakePage) {
        switch (fakePage) {
            case 0:
                mOnRecommendPageSelectedListener.onRecommendPageSelected();
                mOnBookshelfPageSelectedListener.onBookshelfPageNotSelected();
                onPersonalPageSelectedListener.onPersonalPageNotSelected();
                break;
            case 101:
                mOnDiscoverPageSelectedListener.onDiscoverPageSelected();
                mOnBookshelfPageSelectedListener.onBookshelfPageNotSelected();
                onPersonalPageSelectedListener.onPersonalPageNotSelected();
                break;
            case 102:
            case 201:
                // The bookshelf gets the pending series once; the reset right after stops a later
                // selection from opening it again.
                mOnBookshelfPageSelectedListener.onBookshelfPageSelected(openSeriesFlag, openSeriesId, openSeriesPayed);
                setOpenSeriesParamDef();
                onPersonalPageSelectedListener.onPersonalPageNotSelected();
                break;
            case 103:
            case 202:
                onPersonalPageSelectedListener.onPersonalPageSelected();
                mOnBookshelfPageSelectedListener.onBookshelfPageNotSelected();
                break;
        }
    }

    private void setOpenSeriesParamDef() {
        openSeriesFlag = false;
        openSeriesId = -1;
        openSeriesPayed = 1;
    }

    /**
     * Each setter keeps one listener, and a later call replaces the earlier one.
     */
    public void setOnRecommendPageSelectedListener(OnRecommendPageSelectedListener mListener) {
        this.mOnRecommendPageSelectedListener = mListener;
    }

    public void setOnDiscoverPageSelectedListener(OnDiscoverPageSelectedListener mListener) {
        this.mOnDiscoverPageSelectedListener = mListener;
    }

    public void setOnBookshelfPageSelectedListener(OnBookshelfPageSelectedListener mListener) {
        this.mOnBookshelfPageSelectedListener = mListener;
    }


    /** A page over the store folds its header away: the bottom bar makes room (and returns). */
    public void hideNavigationBar() {
        mBookStoreBottomBar.setVisibility(View.GONE);
    }

    public void showNavigationBar() {
        mBookStoreBottomBar.setVisibility(View.VISIBLE);
    }
}
