package com.bravano.vvportal.viewer.activity;

import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import androidx.viewpager.widget.ViewPager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewer.epubviewer.entity.EpubBookmarkData;
import com.bravano.vvportal.viewer.epubviewer.entity.EpubMenu;
import com.bravano.vvportal.viewer.epubviewer.entity.EpubPageData;
import com.bravano.vvportal.viewer.epubviewer.menu.EpubMenuFragment;
import com.bravano.vvportal.viewer.epubviewer.parserepub.EpubParserManager;
import com.bravano.vvportal.viewer.epubviewer.toolbar.EpubToolBarFragment;
import com.bravano.vvportal.viewer.epubviewer.turning.EpubPagerAdapter;
import com.bravano.vvportal.viewer.epubviewer.turning.ViewerEpubGestureDetectorView;
import com.bravano.vvportal.viewer.epubviewer.turning.ViewerEpubPager;
import com.bravano.vvportal.viewer.epubviewer.util.BrightnessUtil;
import com.bravano.vvportal.viewer.epubviewer.util.EpubUtil;
import com.bravano.vvportal.viewer.epubviewer.variables.ViewerEpubState;

import java.util.ArrayList;

/**
 * ePub阅读器: pages of the book opened by ViewerLoadingActivity (ViewerEpubState and the opened
 * EpubParserManager) in a ViewerEpubPager, one pager position per page, or per spread of two pages
 * in landscape. Pager positions count the pages of the parser's loaded section window; a background
 * thread counts every section's pages, after which the window spans the whole book, the pages show
 * "n/total" and the progress seek bar appears. The toolbar turns sections, seeks, changes font size,
 * page colour and brightness and opens the contents and bookmarks; the reading place is saved when
 * the reader leaves.
 */
public class EpubActivity extends ViewerBaseActivity implements EpubToolBarFragment.OnEpubToolBarListener,
        ViewerEpubGestureDetectorView.OnViewerEpubGestureListener, ViewPager.OnPageChangeListener,
        EpubMenuFragment.OnEpubMenuListener {
    // 阅读器工具条Fragment tag
    private static final String TAG_FRAG_EPUB_TOOL_BAR = "tag_frag_epub_tool_bar";
    // 当前页前后缓存的页数
    private static final int TURN_PAGE_RANGE_LIMIT = 3;

    // 书页观察者管理
    public EpubPageObserverManager epubPageObserverManager;

    private ViewerEpubPager epubPager;
    private ViewerEpubGestureDetectorView gestureView;
    private EpubToolBarFragment epubToolBarFragment;
    private EpubPagerAdapter epubPagerAdapter;

    private ViewerEpubState epubState;
    private EpubParserManager parserManager;
    private Handler epubHandler;

    private boolean isLand;
    // 当前显示的页 (横屏时为左页，左页无效时为右页)
    private final EpubPageData currentPageData = new EpubPageData();
    // 当前pager位置
    private int currentPosition;
    // pager滚动状态
    private int pagerScrollState = ViewPager.SCROLL_STATE_IDLE;
    // 滚动停止后需要重建pager (页码窗口已改变)
    private boolean pagerResetPending;
    // 首次建立pager已经post
    private boolean pagerResetPosted;

    // 书页书签图标刷新
    private static final long BOOKMARK_ICON_DELAY = 300;
    private final Runnable bookmarkIconRunnable = new Runnable() {
        @Override
        public void run() {
            refreshBookmarkIcon();
        }
    };

    // 全书页数是否已经计算完成
    private volatile boolean totalCalculated;
    private CalculateTotalThread calculateTotalThread;

    /**
     * Callbacks the activity sends to the page fragment registered under a pager position.
     */
    public interface EpubPageObserver {
        void onPageColorChange();//页面背景颜色变化

        void onPageNumShow();//显示页数

        boolean checkClickConfirmButton(float pointX, float pointY);//试读按钮是否被点击

        void onChangePageBookmarkVisible(int pageNo, boolean show);//切换书签显示
    }

    /**
     * Page fragments keyed by pager position. Registering a position again replaces the earlier
     * fragment; calls for an unregistered position do nothing (a click check answers false).
     */
    public class EpubPageObserverManager {
        private SparseArray<EpubPageObserver> pages = new SparseArray<>();

        public void registerObserver(int position, EpubPageObserver observer) {
            pages.put(position, observer);
        }

        public void unregisterObserver(int position) {
            pages.remove(position);
        }

        public void clearObserver() {
            pages.clear();
        }

        public void notifyPageColorChange() {
            for (int i = 0; i < pages.size(); i++) {
                pages.valueAt(i).onPageColorChange();
            }
        }

        public void notifyPageNumShow() {
            for (int i = 0; i < pages.size(); i++) {
                pages.valueAt(i).onPageNumShow();
            }
        }

        public boolean checkClickConfirmButton(int position, float pointX, float pointY) {
            EpubPageObserver observer = pages.get(position);
            return observer != null && observer.checkClickConfirmButton(pointX, pointY);
        }

        public void changePageBookmarkVisible(int position, int pageNo, boolean show) {
            EpubPageObserver observer = pages.get(position);
            if (observer != null) {
                observer.onChangePageBookmarkVisible(pageNo, show);
            }
        }
    }

    /**
     * Counts the pages of every readable section off the main thread (the parser caches each
     * count), then hands over to the main thread. Stopped by cancel() when the layout changes or the
     * reader leaves.
     */
    private class CalculateTotalThread extends Thread {
        private volatile boolean cancelled;

        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                int sectionCount = parserManager.getEpubSectionTotalCount();
                for (int section = 1; section <= sectionCount; section++) {
                    if (cancelled) {
                        return;
                    }
                    parserManager.calculatePageSumInSection(section);
                }
            } catch (Exception e) {
                LogTool.error(e);
                return;
            }
            if (cancelled) {
                return;
            }
            epubHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled && calculateTotalThread == CalculateTotalThread.this && !isFinishing()) {
                        onTotalCalculated();
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        epubState = ViewerEpubState.getInstance();
        // A process restarted in the viewer has lost the opened book: nothing saved is restored and
        // the reader closes.
        boolean bookOpened = epubState.bookId != -1;
        super.onCreate(bookOpened ? savedInstanceState : null);
        if (!bookOpened) {
            finish();
            return;
        }

        setContentView(R.layout.viewer_activity_epub);

        parserManager = EpubParserManager.getInstance();
        epubHandler = new Handler();
        epubPageObserverManager = new EpubPageObserverManager();

        // 屏幕亮度
        BrightnessUtil.setScreenBrightness(getWindow(), epubState.pageBrightness);

        // 排版尺寸
        initDisplaySize();

        getViews();

        setViews();

        startCalculateTotal();
    }

    /**
     * Two-page spreads only on a pad held in landscape. The page area is the screen; a changed
     * size or orientation lays the book out again, keeping the place in the current section.
     */
    private void initDisplaySize() {
        isLand = MyApplication.instance.isPad
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        EpubPageData oldPageData = parserManager.progressToPageData(epubState.readSection, epubState.readProgressInSection);
        boolean changed = isLand != epubState.isLand || epubState.epubPageWidth != displayMetrics.widthPixels
                || epubState.epubPageHeight != displayMetrics.heightPixels;

        epubState.isLand = isLand;
        epubState.epubPageWidth = displayMetrics.widthPixels;
        epubState.epubPageHeight = displayMetrics.heightPixels;

        if (changed) {
            parserManager.epubSpaceParamChange();
            currentPageData.setDataObj(parserManager.progressToPageData(epubState.readSection, epubState.readProgressInSection));
        } else {
            currentPageData.setDataObj(oldPageData);
        }
        parserManager.checkSectionMappingByPageData(currentPageData, TURN_PAGE_RANGE_LIMIT);
    }

    private void getViews() {
        epubPager = (ViewerEpubPager) findViewById(R.id.vp_viewer_epub);
        gestureView = (ViewerEpubGestureDetectorView) findViewById(R.id.rl_viewer_epub_gesture_view);

        // A recreated activity finds its toolbar by tag rather than adding a second one.
        epubToolBarFragment = (EpubToolBarFragment) fragmentManager.findFragmentByTag(TAG_FRAG_EPUB_TOOL_BAR);
        if (epubToolBarFragment == null) {
            epubToolBarFragment = EpubToolBarFragment.newInstance();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.rl_tool_bar_container, epubToolBarFragment, TAG_FRAG_EPUB_TOOL_BAR);
            fragmentTransaction.commit();
        }
        epubToolBarFragment.setToolBarBaseListener(this);
    }

    private void setViews() {
        gestureView.setViewerEpubGestureListener(this);
        epubPager.setOffscreenPageLimit(1);
        epubPager.addOnPageChangeListener(this);
        // Posted: the toolbar's views, which the first page selection updates, are made only after
        // onCreate has returned.
        pagerResetPosted = true;
        epubHandler.post(new Runnable() {
            @Override
            public void run() {
                pagerResetPosted = false;
                resetViewPager();
            }
        });
    }

    /**
     * 重建pager: a new adapter for the current page window, then the pager is put on the current
     * page. Needed whenever page numbers change (window, layout, colours or trial range).
     */
    private void resetViewPager() {
        pagerResetPending = false;
        epubPageObserverManager.clearObserver();

        int totalPage = parserManager.getTotalPageInSectionInfoList();
        int positionCount = totalPage > 0
                ? EpubUtil.getPositionByEpubPageNo(isLand, epubState.isOddLeft, totalPage, totalPage) + 1 : 0;
        epubPagerAdapter = new EpubPagerAdapter(getFragmentManager());
        epubPagerAdapter.setPositionCount(positionCount);
        epubPager.setAdapter(epubPagerAdapter);

        if (positionCount > 0) {
            int pageNo = parserManager.pageDataToBookPageNo(currentPageData);
            int position = EpubUtil.getPositionByEpubPageNo(isLand, epubState.isOddLeft, totalPage, pageNo);
            epubPager.setCurrentItem(position, false);
            pageSelectedRefreshView(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        pageSelectedRefreshView(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        pagerScrollState = state;
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // A turn asked for by a tap or the toolbar has finished.
            epubState.disablePager = false;
            if (pagerResetPending) {
                resetViewPager();
            }
        }
    }

    /**
     * 刷新当前页相关内容: reading place, toolbar page number, progress, bookmark icons. When the page
     * comes near the end of the loaded window, the window grows and the pager is rebuilt once the
     * scroll has stopped.
     */
    private void pageSelectedRefreshView(int position) {
        currentPosition = position;

        int[] pageNoArray = EpubUtil.getLeftRightPageNoByEpubPosition(isLand, epubState.isOddLeft, position);
        int totalPage = parserManager.getTotalPageInSectionInfoList();
        int pageNo = pageNoArray[0] >= 1 ? pageNoArray[0] : pageNoArray[1];
        if (pageNo < 1 || pageNo > totalPage) {
            return;
        }
        EpubPageData pageData = parserManager.pageNoToPageData(pageNo);
        if (pageData.sectionNo <= 0) {
            return;
        }
        currentPageData.setDataObj(pageData);

        // 阅读位置
        epubState.readSection = pageData.sectionNo;
        epubState.readProgressInSection = pageData.pageSumInSection > 0 ? pageData.pageNo / (float) pageData.pageSumInSection : 0;

        refreshNavigator(pageNoArray);
        // The page fragments of a new position may not be made yet, so their bookmark icons are set
        // once the pager has laid them out.
        epubToolBarFragment.setBtnBookMarkImage(findBookmark(currentPageData) >= 0);
        epubHandler.removeCallbacks(bookmarkIconRunnable);
        epubHandler.postDelayed(bookmarkIconRunnable, BOOKMARK_ICON_DELAY);

        // 检查缓存范围
        if (parserManager.checkSectionMappingByPageData(currentPageData, TURN_PAGE_RANGE_LIMIT)) {
            pagerResetPending = true;
            if (pagerScrollState == ViewPager.SCROLL_STATE_IDLE) {
                epubHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pagerResetPending) {
                            resetViewPager();
                        }
                    }
                });
            }
        }
    }

    /**
     * Page numbers in the toolbar and the seek bar's place, counted over the whole book once every
     * section is counted; until then the toolbar shows no number.
     */
    private void refreshNavigator(int[] pageNoArray) {
        if (!totalCalculated) {
            epubToolBarFragment.hiddenNavigatorPageNum();
            return;
        }
        int totalPage = parserManager.getTotalPageInSectionInfoList();
        int mapTotal = parserManager.getTotalPageInMap();
        int leftMapNo = 0;
        if (pageNoArray[0] >= 1 && pageNoArray[0] <= totalPage) {
            leftMapNo = parserManager.pageDataToMapPageNo(parserManager.pageNoToPageData(pageNoArray[0]));
        }
        int rightMapNo = leftMapNo + 1;
        if (leftMapNo == 0 && pageNoArray[1] >= 1 && pageNoArray[1] <= totalPage) {
            rightMapNo = parserManager.pageDataToMapPageNo(parserManager.pageNoToPageData(pageNoArray[1]));
        }
        epubToolBarFragment.setNavigatorPageNum(leftMapNo, rightMapNo, mapTotal);
        epubToolBarFragment.setProgressValue(parserManager.pageDataToMapPageNo(currentPageData) - 1);
    }

    public boolean isTotalCalculated() {
        return totalCalculated;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    private void startCalculateTotal() {
        stopCalculateTotal();
        totalCalculated = false;
        calculateTotalThread = new CalculateTotalThread();
        calculateTotalThread.start();
    }

    private void stopCalculateTotal() {
        if (calculateTotalThread != null) {
            calculateTotalThread.cancel();
            calculateTotalThread = null;
        }
    }

    /**
     * Every section is counted: the window becomes the whole book, so no page turn needs to load
     * more, and the page numbers and the seek bar appear.
     */
    private void onTotalCalculated() {
        calculateTotalThread = null;
        totalCalculated = true;
        if (parserManager.resetAllSectionInfoList()) {
            resetViewPager();
        } else {
            epubPageObserverManager.notifyPageNumShow();
            refreshNavigator(EpubUtil.getLeftRightPageNoByEpubPosition(isLand, epubState.isOddLeft, currentPosition));
        }
        int mapTotal = parserManager.getTotalPageInMap();
        epubToolBarFragment.showProgressSeekBar(Math.max(0, mapTotal - 1), parserManager.pageDataToMapPageNo(currentPageData) - 1);
    }

    /**
     * 跳转到某页: loads the window around it if needed, then turns the pager there.
     */
    private void turnToPageData(EpubPageData pageData) {
        if (pageData == null || pageData.sectionNo <= 0) {
            return;
        }
        currentPageData.setDataObj(pageData);
        if (parserManager.checkSectionMappingByPageData(currentPageData, TURN_PAGE_RANGE_LIMIT)) {
            resetViewPager();
            return;
        }
        int totalPage = parserManager.getTotalPageInSectionInfoList();
        int pageNo = parserManager.pageDataToBookPageNo(currentPageData);
        turnToPosition(EpubUtil.getPositionByEpubPageNo(isLand, epubState.isOddLeft, totalPage, pageNo));
    }

    private void turnToPosition(int position) {
        if (epubPagerAdapter == null || position < 0 || position >= epubPagerAdapter.getCount()) {
            return;
        }
        if (position == epubPager.getCurrentItem()) {
            pageSelectedRefreshView(position);
        } else {
            // Swipes wait until this turn has settled (onPageScrollStateChanged). Only a turn to
            // the next or previous position slides; a jump shows its page at once.
            epubState.disablePager = true;
            epubPager.setCurrentItem(position, Math.abs(position - epubPager.getCurrentItem()) == 1);
            // No scroll started (e.g. the pager is not laid out yet): nothing to wait for.
            if (pagerScrollState == ViewPager.SCROLL_STATE_IDLE) {
                epubState.disablePager = false;
            }
        }
    }

    // ---------------------------------------------------------------- gesture view

    @Override
    public void onDownCallBack(float pointX, float pointY) {
        epubToolBarFragment.showSwitchBtnAndDelayHidden();
    }

    @Override
    public void turnPageToNext() {
        turnToPosition(epubPager.getCurrentItem() + 1);
    }

    @Override
    public void turnPageToPrevious() {
        turnToPosition(epubPager.getCurrentItem() - 1);
    }

    @Override
    public void switchToolBar() {
        epubToolBarFragment.handleBtnSwitchToolClick();
    }

    @Override
    public void onLongPressCallBack(MotionEvent event) {
        // An EPUB page has no long-press action (no audio or links to hold).
    }

    @Override
    public boolean onCheckConfirmButton(float pointX, float pointY) {
        return epubPageObserverManager.checkClickConfirmButton(epubPager.getCurrentItem(), pointX, pointY);
    }

    // ---------------------------------------------------------------- toolbar

    @Override
    public void onRefreshViewPager() {
        resetViewPager();
    }

    @Override
    public void onRefreshCurrentPage() {
        // The trial page switches from its login to its buy message.
        resetViewPager();
    }

    /**
     * After login or purchase (shidu already cleared by the toolbar) the whole book becomes
     * readable: the section range is widened, counted again and the pages rebuilt.
     */
    @Override
    public void onRefreshEpubReadRange() {
        stopCalculateTotal();
        totalCalculated = false;
        epubToolBarFragment.hiddenProgressSeekBar();
        parserManager.refreshParseRange(epubState.shidu, epubState.shiduSectionNum, currentPageData, TURN_PAGE_RANGE_LIMIT);
        epubState.totalSection = parserManager.getEpubSectionTotalCount();
        resetViewPager();
        startCalculateTotal();
    }

    @Override
    public void onTurnToPrevSection() {
        turnToPageData(parserManager.getPrevSection(currentPageData.sectionNo));
    }

    @Override
    public void onTurnToNextSection() {
        turnToPageData(parserManager.getNextSection(currentPageData.sectionNo));
    }

    /**
     * The new colours go to the engine; pages take the new background at once and are drawn again.
     */
    @Override
    public void onPageColorChange() {
        parserManager.epubColorParamChange();
        epubPageObserverManager.notifyPageColorChange();
        resetViewPager();
    }

    /**
     * A new font size lays the book out again off the main thread; the place in the current
     * section is kept. Page turns wait until the new pages are ready.
     */
    @Override
    public void onSpaceParamChange() {
        stopCalculateTotal();
        totalCalculated = false;
        epubToolBarFragment.hiddenProgressSeekBar();
        epubToolBarFragment.hiddenNavigatorPageNum();
        epubState.disablePager = true;

        final int sectionNo = currentPageData.sectionNo;
        final float progress = currentPageData.pageSumInSection > 0
                ? currentPageData.pageNo / (float) currentPageData.pageSumInSection : 0;
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                final EpubPageData newPageData;
                try {
                    parserManager.epubSpaceParamChange();
                    newPageData = parserManager.progressToPageData(sectionNo, progress);
                    parserManager.checkSectionMappingByPageData(newPageData, TURN_PAGE_RANGE_LIMIT);
                } catch (Exception e) {
                    LogTool.error(e);
                    return;
                }
                epubHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        epubState.disablePager = false;
                        currentPageData.setDataObj(newPageData);
                        resetViewPager();
                        startCalculateTotal();
                    }
                });
            }
        });
    }

    /**
     * The seek bar counts pages over the whole book from 0.
     */
    @Override
    public void onProgressBarChange(int limitPageNo) {
        if (!totalCalculated) {
            return;
        }
        turnToPageData(parserManager.mapPageNoToPageData(limitPageNo + 1));
    }

    @Override
    public void onQuitBookButtonClick() {
        quitBook();
    }

    public void onMenuHide() {
        epubToolBarFragment.onMenuHide();
    }

    // ---------------------------------------------------------------- contents and bookmarks

    /**
     * A section past the readable range (trial) opens the last readable page, where the trial
     * notice shows.
     */
    @Override
    public void onEpubMenuClick(EpubMenu epubMenu) {
        dismissMenuFragment();
        int sectionNo = parserManager.getValidSection(epubMenu.menuSection);
        EpubPageData pageData;
        if (sectionNo < epubMenu.menuSection) {
            pageData = parserManager.progressToPageData(sectionNo, 1f);
        } else {
            pageData = parserManager.getEpubDataBySectionNo(sectionNo);
            if (pageData.sectionNo <= 0) {
                pageData = parserManager.getNextSection(sectionNo);
            }
        }
        turnToPageData(pageData);
    }

    @Override
    public void onEpubBookmarkClick(EpubBookmarkData bookmarkData) {
        dismissMenuFragment();
        int sectionNo = parserManager.getValidSection(bookmarkData.sectionNo);
        float progress = sectionNo == bookmarkData.sectionNo ? bookmarkData.getProgress() : 1f;
        turnToPageData(parserManager.progressToPageData(sectionNo, progress));
    }

    private void dismissMenuFragment() {
        EpubMenuFragment fragment = (EpubMenuFragment) fragmentManager.findFragmentByTag(EpubToolBarFragment.TAG_FRAG_EPUB_MENU);
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
        }
    }

    /**
     * The bookmark of a page, or -1: same section and the bookmark's place falls on that page.
     */
    private int findBookmark(EpubPageData pageData) {
        ArrayList<EpubBookmarkData> bookmarks = epubState.epubBookmarks;
        if (bookmarks == null || pageData.sectionNo <= 0) {
            return -1;
        }
        for (int i = 0; i < bookmarks.size(); i++) {
            EpubBookmarkData bookmark = bookmarks.get(i);
            if (bookmark.sectionNo == pageData.sectionNo
                    && parserManager.progressToPageData(bookmark.sectionNo, bookmark.getProgress()).pageNo == pageData.pageNo) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds or removes the bookmark of the current page (in landscape the left page, or the right
     * when the left is empty) and stores it for the reader.
     */
    @Override
    public void onSwitchBookMark() {
        if (currentPageData.sectionNo <= 0) {
            return;
        }
        if (epubState.epubBookmarks == null) {
            epubState.epubBookmarks = new ArrayList<>();
        }
        final int bookId = epubState.bookId;
        final int userId = epubState.userId;
        int index = findBookmark(currentPageData);
        if (index >= 0) {
            final EpubBookmarkData bookmark = epubState.epubBookmarks.remove(index);
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ViewerDAO.getInstance().deleteMemberEpubBookmark(bookId, userId, bookmark.sectionNo, bookmark.percent);
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            });
            StatisticWorker.bookmarkAction(bookId, epubState.book.companyId, bookmark.sectionNo, epubState.serialNo, 1);
        } else {
            int bookPageNo = parserManager.pageDataToBookPageNo(currentPageData);
            String text = parserManager.getEpubPageStringByPageNo(bookPageNo);
            final EpubBookmarkData bookmark = new EpubBookmarkData(bookId, userId, currentPageData.sectionNo,
                    EpubBookmarkData.percentOfPage(currentPageData.pageNo, currentPageData.pageSumInSection),
                    text, System.currentTimeMillis());
            epubState.epubBookmarks.add(bookmark);
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ViewerDAO.getInstance().insertMemberEpubBookmark(bookmark);
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            });
            StatisticWorker.bookmarkAction(bookId, epubState.book.companyId, bookmark.sectionNo, epubState.serialNo, 2);
        }
        refreshBookmarkIcon();
    }

    /**
     * 刷新书签图标: on the shown page(s) and on the toolbar button (for the current page).
     */
    private void refreshBookmarkIcon() {
        int[] pageNoArray = EpubUtil.getLeftRightPageNoByEpubPosition(isLand, epubState.isOddLeft, currentPosition);
        int totalPage = parserManager.getTotalPageInSectionInfoList();
        int pageCount = isLand ? 2 : 1;
        for (int i = 0; i < pageCount; i++) {
            int pageNo = pageNoArray[i];
            boolean marked = pageNo >= 1 && pageNo <= totalPage && findBookmark(parserManager.pageNoToPageData(pageNo)) >= 0;
            epubPageObserverManager.changePageBookmarkVisible(currentPosition, pageNo, marked);
        }
        epubToolBarFragment.setBtnBookMarkImage(findBookmark(currentPageData) >= 0);
    }

    // ---------------------------------------------------------------- leaving

    /**
     * Page fragments are not kept in the saved state: their pager positions belong to this page
     * layout (orientation, window), so the pager makes them again when the reader comes back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (epubPager != null && epubPagerAdapter != null) {
            epubPageObserverManager.clearObserver();
            epubPager.setAdapter(null);
            epubPagerAdapter = null;
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (epubPager != null && epubPagerAdapter == null && !pagerResetPosted) {
            resetViewPager();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (epubState != null && epubState.bookId != -1) {
            saveReadRecord();
        }
    }

    /**
     * 保存阅读位置: the section in the book row, the place in the section in the member's EPUB
     * reading record.
     */
    private void saveReadRecord() {
        final int bookId = epubState.bookId;
        final int userId = epubState.userId;
        final int sectionNo = epubState.readSection;
        final float progress = epubState.readProgressInSection;
        if (sectionNo < 1) {
            return;
        }
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookStoreAndSetDAO.getInstance().insertReadRecord(bookId, sectionNo);
                    ViewerDAO.getInstance().insertMemberEpubReadRecord(bookId, userId, sectionNo, progress);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * 退出阅读器: saves the place, frees the engine and the state, tells the app, closes.
     */
    private void quitBook() {
        saveReadRecord();
        stopCalculateTotal();

        MyApplication.instance.inViewer = false;
        MyApplication.instance.inViewerBookId = -1;

        epubHandler.removeCallbacksAndMessages(null);
        epubPageObserverManager.clearObserver();
        EpubParserManager.getInstance().release();
        ViewerEpubState.getInstance().release();
        epubState.bookId = -1;

        sendQuitViewerBroadcast();

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        stopCalculateTotal();
        if (epubHandler != null) {
            epubHandler.removeCallbacksAndMessages(null);
        }
        if (epubPageObserverManager != null) {
            epubPageObserverManager.clearObserver();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the toolbar.
        if (keyCode == KeyEvent.KEYCODE_MENU && epubToolBarFragment != null) {
            epubToolBarFragment.handleBtnSwitchToolClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (epubToolBarFragment == null) {
            super.onBackPressed();
            return;
        }
        // Back hides a visible toolbar first; with it hidden, back quits the book. With dialogs on
        // the back stack only the login dialog on top goes back.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            if (epubState.toolBarVisible) {
                epubToolBarFragment.handleBtnSwitchToolClick();
            } else {
                quitBook();
            }
        } else if (UITool.loginDialogIsTop(fragmentManager)) {
            super.onBackPressed();
        }
    }
}
