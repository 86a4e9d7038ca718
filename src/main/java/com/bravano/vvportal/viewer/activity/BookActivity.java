/*
 * Hosts a book viewer in which a ViewPager turns pages, with one page per position in portrait and
 * a left/right spread in landscape. A gesture overlay feeds zoom, long-press volume and
 * confirm-button callbacks, and a toolbar fragment, a zoom fragment and two search-highlight image
 * views sit over the pages. Page numbers, zoom flag, bookmarks and page rect live in the
 * ViewerBookState singleton, which most methods read and write. Each page selection updates that
 * state at once, then runs a 500 ms delayed refresh that notifies the page observer and redraws
 * the bookmark icon, search highlight, zoom page and media. A local broadcast receiver passes
 * download-finished events to the page observers or the media manager.
 */
package com.bravano.vvportal.viewer.activity;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewer.fragment.data.ViewerDataFragment;
import com.bravano.vvportal.viewer.pdfviewer.mediacontroll.controller.MediaManager;
import com.bravano.vvportal.viewer.pdfviewer.mediacontroll.controller.MediaManagerInterface;
import com.bravano.vvportal.viewer.pdfviewer.mediacontroll.model.MediaPlayerModel;
import com.bravano.vvportal.viewer.pdfviewer.mediacontroll.model.MediaPlayerService;
import com.bravano.vvportal.viewer.pdfviewer.mediacontroll.ui.CustomAudioInfoView;
import com.bravano.vvportal.viewer.pdfviewer.mediacontroll.ui.PageLinkBox;
import com.bravano.vvportal.viewer.pdfviewer.menu.ViewerMenuBookmarkFragment;
import com.bravano.vvportal.viewer.pdfviewer.menu.ViewerMenuFragment;
import com.bravano.vvportal.viewer.pdfviewer.menu.ViewerMenuMenuFragment;
import com.bravano.vvportal.viewer.pdfviewer.menu.ViewerMenuThumbnailFragment;
import com.bravano.vvportal.viewer.pdfviewer.search.Find;
import com.bravano.vvportal.search.view.ViewerSearchFragment;
import com.bravano.vvportal.viewer.pdfviewer.search.entity.SearchListItem;
import com.bravano.vvportal.viewer.pdfviewer.search.entity.Text;
import com.bravano.vvportal.viewer.pdfviewer.search.parser.TextXMLParser;
import com.bravano.vvportal.viewer.pdfviewer.toolbar.BookToolBarFragment;
import com.bravano.vvportal.viewer.pdfviewer.turning.BookPageTransformer;
import com.bravano.vvportal.viewer.pdfviewer.turning.BookPagerAdapter;
import com.bravano.vvportal.viewer.pdfviewer.turning.BookZoomFragment;
import com.bravano.vvportal.viewer.pdfviewer.turning.ViewerBookGestureDetectorView;
import com.bravano.vvportal.viewer.pdfviewer.turning.ViewerBookPager;
import com.bravano.vvportal.viewer.pdfviewer.util.CommonUtil;
import com.bravano.vvportal.viewer.pdfviewer.util.FileUtil;
import com.bravano.vvportal.viewer.pdfviewer.util.PdfUtil;
import com.bravano.vvportal.viewer.pdfviewer.variables.ViewerBookState;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Acts as the listener for the pager, the page transformer, the gesture view, the three menu
 * fragments, search, zoom and page links, so every user action arrives through one of the
 * callbacks below.
 */
public class BookActivity extends ViewerBaseActivity implements
        BookPageTransformer.PageMoveListener, ViewPager.OnPageChangeListener,
        ViewerBookGestureDetectorView.ViewerBookGestureListener, ViewerMenuBookmarkFragment.OnBookmarkClickListener,
        ViewerMenuThumbnailFragment.OnThumbnailClickListener, ViewerMenuMenuFragment.OnViewerMenuClickListener,
        ViewerSearchFragment.ViewerSearchListener, BookZoomFragment.BookZoomListener, PageLinkBox.LinkEventListener {
    // 阅读器工具条Fragment tag
    private static final String TAG_FRAG_VIEWER_TOOL_BAR = "tag_frag_viewer_tool_bar";
    // 页面缩放View Fragment
    private static final String TAG_FRAG_VIEWER_ZOOM = "tag_frag_viewer_zoom";
    /**
     * viewer data fragment tag
     */
    private static final String TAG_FRAG_VIEWER_DATA = "tag_frag_viewer_data";

    // 阅读器翻页View
    private ViewerBookPager viewerBookPager;
    // 页面阴影
    private View shadow;
    // 手势识别View
    private ViewerBookGestureDetectorView gestureView;
    // 页面笔记或检索View
    private RelativeLayout rlPageAttach;
    // 页面左侧检索命中高亮图片
    private ImageView ivSearchLeft;
    // 页面右侧检索命中高亮图片
    private ImageView ivSearchRight;
    // 媒体管理接口
    protected MediaManagerInterface mediaManagerInterface;
    // 媒体容器View
    public FrameLayout rlMedia;
    // 应用广播
    private BookBaseReceiver bookBaseReceiver;
    // 工具条Fragment
    private BookToolBarFragment bookToolBarFragment;
    // 缩放模式Fragment
    private BookZoomFragment bookZoomFragment;
    // 高亮搜索辅助业务类
    private Find mFind;
    // handler runnable
    private Handler mHandler;
    /**
     * Holds the pending delayed refresh so that a newer selection can cancel it; of several
     * selections within 500 ms, just the last one's refresh runs.
     */
    private Runnable lowTurnPageRunnable;
    // 是否横屏标志位
    public boolean isLand;

    // 音量大小view
    private CustomAudioInfoView audioInfoView;

    // 当前页面， 对应第一个坐标 (包括翻页状态)
    private float pageX;
    // 当前页面， 对应第一个坐标 (包括翻页状态)
    private float pageY;
    // 当前页面， 对应宽度 1 (包括翻页状态)
    private float pageW;
    // 当前页面， 对应高度 1 (包括翻页状态)
    private float pageH;
    // 窗口宽度
    private int windowWidth;

    // shadow
    private float shadowWidth;
    /**
     * Horizontal gap in pixels between the page's right edge and the window's right edge, rounded
     * up; onPageMoving subtracts it so the shadow lines up with the page. Example: windowWidth
     * 1080, pageX 40, pageW 1000 gives ceil(40) = 40.
     */
    private float shadowTranslationRightMargin;
    /**
     * Set on the first onPageMoving call of a drag so the attach and media containers are hidden
     * once rather than on every frame; onPageEndMove clears it.
     */
    private boolean isHiddenAttach;

    private ViewerDataFragment dataFragment;

    /**
     * Set true by setViews and cleared by the first pageSelectedRefreshView call; together with
     * isFirstCreate it decides whether that first pager selection is skipped.
     */
    private boolean isCreate;
    /**
     * True when the activity started with no saved state. When it is false (a recreated activity),
     * the first onPageSelected after setViews is ignored while isCreate is still true.
     */
    private boolean isFirstCreate;

    // 书页选中观察者管理
    public BookPageSelectedObserverManager bookPageSelectedObserverManager;

    /**
     * Callbacks a displayed page registers under its left page number so the activity can reach
     * the page without holding a reference to its view or fragment.
     */
    public static interface BookPageSelectedObserver {
        /**
         * 监听书页被选中
         */
        public void onBookPageSelected(boolean isReloadPage);

        /**
         * 监听书页书签切换
         *
         * @param isShow
         */
        public void onChangePageBookmarkVisible(int pageNo, boolean isShow);

        /**
         * 监听书页点击确认按钮
         */
        public boolean checkClickConfirmButton(float x, float y);

        /**
         * 检查当前页码是否正在下载
         */
        public void checkPdfJump();

        /**
         * 当前页码下载完成
         */
        public void pdfJumpCompleteShowPage();
    }

    /**
     * Routes each call to the observer stored under the given left page number; a key with no
     * observer makes every call a no-op, and checkClickConfirmButton then returns false.
     */
    public class BookPageSelectedObserverManager {

        /**
         * At most one observer per left page number; registering again under the same key replaces
         * the earlier observer.
         */
        private SparseArray<BookPageSelectedObserver> pages = new SparseArray<>();

        public void clearObserver() {
            pages.clear();
        }

        public void registerObserver(int leftNo, BookPageSelectedObserver bookPageSelectedObserver) {
            pages.put(leftNo, bookPageSelectedObserver);
        }

        public void unregisterObserver(int leftNo) {
            pages.remove(leftNo);
        }

        /**
         * isReloadPage is true when onRefreshCurrentPage forces a redraw of the spread already
         * shown, and false for normal selections.
         */
        public void notifyObserverByPageNo(int leftNo, boolean isReloadPage) {
            BookPageSelectedObserver bookPageSelectedObserver = pages.get(leftNo);
            if (bookPageSelectedObserver != null) {
                bookPageSelectedObserver.onBookPageSelected(isReloadPage);
            }
        }

        public boolean checkClickConfirmButton(int leftNo, float x, float y) {
            boolean isClick = false;
            BookPageSelectedObserver bookPageSelectedObserver = pages.get(leftNo);
            if (bookPageSelectedObserver != null) {
                isClick = bookPageSelectedObserver.checkClickConfirmButton(x, y);
            }

            return isClick;
        }

        /**
         * The observer is found by the spread's left page number while pageNo tells it which page
         * gets the icon; in landscape these differ when the right page is the one bookmarked.
         */
        public void changePageBookmarkVisible(int leftPageNo, int pageNo, boolean show) {
            BookPageSelectedObserver bookPageSelectedObserver = pages.get(leftPageNo);

            if (bookPageSelectedObserver != null) {
                bookPageSelectedObserver.onChangePageBookmarkVisible(pageNo, show);
            }
        }

        public void checkPdfJump(int leftPageNo) {
            BookPageSelectedObserver bookPageSelectedObserver = pages.get(leftPageNo);

            if (bookPageSelectedObserver != null) {
                bookPageSelectedObserver.checkPdfJump();
            }
        }

        public void pdfJumpCompleteShowPage(int leftPageNo) {
            BookPageSelectedObserver bookPageSelectedObserver = pages.get(leftPageNo);

            if (bookPageSelectedObserver != null) {
                bookPageSelectedObserver.pdfJumpCompleteShowPage();
            }
        }
    }

    /**
     * Unregisters the receiver first so no download broadcast reaches page observers after they
     * are cleared, and removes all handler callbacks so a pending delayed refresh cannot run on a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        // 删除广播监听
        BroadcastTool.unregisterLocalReceiver(bookBaseReceiver);
        // 清空相关控件
        viewerBookPager = null;
        // 清空所有对象
        bookPageSelectedObserverManager.clearObserver();
        // 删除所有handler消息
        mHandler.removeCallbacksAndMessages(null);
        // 清空所有引用, 销毁对象
        mediaManagerInterface.onDestroy();

        // The media manager is destroyed before super.onDestroy, while the activity and its views
        // still exist.
        super.onDestroy();
    }

    /**
     * 清空所有数据
     */
    private void clearResourceByQuitBook() {
        // 停止音频播放
        MediaManager.getInstance().changeAudioPlayMode(0);

        // 停止后台播放service
        Intent intent = new Intent(MyApplication.instance, MediaPlayerService.class);
        // The service is stopped through the application context, so this does not depend on the
        // activity's own context.
        MyApplication.instance.stopService(intent);

        // 清空data source
        mediaManagerInterface.clearDataSource();

        // 删除缓存目录
        BookViewerWorker.getInstance().deleteCacheDirByPath(getCacheDir().getAbsolutePath());

        // 退出查找界面
        ViewerSearchFragment fragment = (ViewerSearchFragment) fragmentManager.findFragmentByTag("tag_frag_viewer_search");

        // The search fragment exists only if the user opened search; without it there is nothing
        // to exit.
        if (fragment != null) {
            fragment.exitSearchView();
        }

        // 停止中断下载
        DownloadManager.getInstance().stopDownloadWhileExitViewer(ViewerBookState.getInstance().bookId);

        // 释放单例状态对象
        ViewerBookState.getInstance().release();
    }

    /**
     * Order matters: the state-derived fields (isLand, windowWidth, page numbers) are set before
     * getViews, and getViews must run before setViews because setViews uses the views it finds.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        UITool.setScreenPortAtPhone(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer_activity_book_base);

        // The data fragment is attached first because the search highlight steps later read the
        // selected text and result lists from it.
        initViewerDataFrag();

        // 媒体管理实例化
        mediaManagerInterface = MediaManager.getInstance();
        // 阅读器广播初始化
        initBookBaseReceiver();
        // 判断是否横屏状态
        isLand = ViewerBookState.getInstance().isLandscape();
        // 实例化书籍页面数组
        bookPageSelectedObserverManager = new BookPageSelectedObserverManager();
        // 初始化高亮检索业务类
        float pageWidth = ViewerBookState.getInstance().pdfWidth;
        // The highlight drawer is built from the PDF page width stored in the shared state, so
        // that state must be filled before the activity is created.
        mFind = new Find(pageWidth);
        // 初始化handler
        mHandler = new Handler();
        // 获取当前窗口宽度
        DisplayMetrics displayMetrics = DeviceInfoTool.getDisplayMetrics();
        // Window width is read once here; setShadowLP uses it to compute the shadow's right
        // margin.
        windowWidth = displayMetrics.widthPixels;
        // 初始化阅读器数据
        initBookDisplayData();

        // 获取所有View
        getViews();

        // 绑定事件
        setViews(savedInstanceState);
    }

    /**
     * Looks up the fragment by tag first so that a recreated activity reuses the instance the
     * FragmentManager restored instead of adding a second one.
     */
    private void initViewerDataFrag() {
        dataFragment = (ViewerDataFragment) fragmentManager.findFragmentByTag(TAG_FRAG_VIEWER_DATA);

        if (dataFragment == null) {
            dataFragment = new ViewerDataFragment();
            fragmentManager.beginTransaction().add(dataFragment, TAG_FRAG_VIEWER_DATA).commit();
        }
    }

    /**
     * Lazy accessor: callers get the data fragment even if it was not created yet, since this
     * falls back to initViewerDataFrag.
     */
    public ViewerDataFragment getViewerDataFragment() {
        if (dataFragment == null) {
            initViewerDataFrag();
        }

        return dataFragment;
    }

    /**
     * Shows the pager when the activity becomes visible and starts the media manager, the
     * counterpart of onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // page pager show
        viewerBookPager.setVisibility(View.VISIBLE);
        mediaManagerInterface.onStart();
    }

    @Override
    protected void onStop() {
        // page pager hide
        viewerBookPager.setVisibility(View.INVISIBLE);

        // super
        super.onStop();

        // onStop
        mediaManagerInterface.onStop();
    }

    /**
     * 初始化阅读器显示数据
     */
    protected void initBookDisplayData() {
        // 获取singleton对象
        ViewerBookState bookState = ViewerBookState.getInstance();
        // 获取当前页码
        final int[] pageNoArray = PdfUtil.getLeftRightPageNoByPageNo(isLand, bookState.haveCover, bookState.pageCounts, bookState.lastReadPage);

        // 设置数据
        bookState.leftPageNo = pageNoArray[0];
        // The left/right pair is derived from lastReadPage, so the viewer opens on the spread that
        // contains the page last read; in portrait the pair depends only on PdfUtil's mapping for
        // a single page.
        bookState.rightPageNo = pageNoArray[1];

        // 设置pageRect
        final float[] pagePosition = PdfUtil.getDisplayRect(bookState.pdfWidth, bookState.pdfHeight);
        // The display rect computed from the PDF size is stored in the shared state, where
        // setViews later reads pageX, pageY, pageW and pageH.
        bookState.setPageRect(pagePosition);
    }

    /**
     * 实例化所有View
     */
    private void getViews() {
        // Every view here is looked up from R.layout.viewer_activity_book_base, so this must run
        // after setContentView.
        viewerBookPager = (ViewerBookPager) findViewById(R.id.vp_viewer_book);
        shadow = findViewById(R.id.iv_page_shadow);
        gestureView = (ViewerBookGestureDetectorView) findViewById(R.id.rl_viewer_gesture_view);
        rlPageAttach = (RelativeLayout) findViewById(R.id.rl_page_attach);
        ivSearchLeft = (ImageView) findViewById(R.id.iv_search_left);
        ivSearchRight = (ImageView) findViewById(R.id.iv_search_right);
        rlMedia = (FrameLayout) findViewById(R.id.rl_media);

        // Reuses a toolbar fragment restored by tag on recreation; a new one is added to
        // rl_tool_bar_container and shown only when none exists.
        bookToolBarFragment = (BookToolBarFragment) fragmentManager.findFragmentByTag(TAG_FRAG_VIEWER_TOOL_BAR);
        if (bookToolBarFragment == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            bookToolBarFragment = BookToolBarFragment.newInstance();
            fragmentTransaction.add(R.id.rl_tool_bar_container, bookToolBarFragment, TAG_FRAG_VIEWER_TOOL_BAR);
            fragmentTransaction.show(bookToolBarFragment).commit();
        }

        // Needs gestureView, so it must come after the findViewById calls above.
        initAudioInfoView();
    }

    /**
     * 实例化音频信息view
     */
    private void initAudioInfoView() {
        // The audio view is created once per activity instance and then positioned and attached to
        // the gesture view.
        ViewerBookState bookState = ViewerBookState.getInstance();
        if (audioInfoView == null) {
            audioInfoView = new CustomAudioInfoView(this);
        }

        // 音频信息view宽高均为200，居中显示
        audioInfoView.setX((bookState.screenWidth - 200.0F) / 2);
        // Example: screenHeight 1920 gives (1920 - 200) / 2 = 860, so the 200-pixel view is
        // vertically centered.
        audioInfoView.setY((bookState.screenHeight - 200.0F) / 2);
        audioInfoView.setVisibility(View.INVISIBLE);

        // Added to the gesture view so it is drawn above the pages and stays in the touch area
        // that drives changeAudio.
        gestureView.addView(audioInfoView);
    }

    /**
     * 绑定View所有事件
     */
    private void setViews(final Bundle savedInstanceState) {
        // Restores the zoom mode kept in the shared state, builds the pager adapter and
        // transformer, and schedules the first page turn.
        final ViewerBookState bookState = ViewerBookState.getInstance();
        boolean zoomState = bookState.isZoomState;

        // When zoom was on, for example before a rotation, the zoom fragment is shown and the
        // pager is disabled and hidden so only the zoomed page is visible.
        if (zoomState) {
            showBookZoomFragment();

            if (viewerBookPager != null) {
                viewerBookPager.setEnabled(false);
                viewerBookPager.setVisibility(View.INVISIBLE);
            }
        } else {
            hiddenBookZoomFragment();
        }

        BookPagerAdapter bookPagerAdapter = new BookPagerAdapter(getFragmentManager());
        // Maps the last page (pageCounts) to its pager position; the adapter needs one more than
        // that index. Example: if the last page lands on position 10, the adapter gets 11
        // positions.
        final int position = PdfUtil.getPositionByPageNo(isLand, bookState.haveCover, bookState.pageCounts, bookState.pageCounts);
        // 总位置数
        bookPagerAdapter.setPositionCount(position + 1);
        viewerBookPager.setAdapter(bookPagerAdapter);

        BookPageTransformer bookPageTransformer = new BookPageTransformer();
        bookPageTransformer.registerPageMoveObserver(this);
        viewerBookPager.setPageTransformer(true, bookPageTransformer);
        // Keeps one position on each side in memory so neighbouring pages are ready while the
        // current one is turned.
        viewerBookPager.setOffscreenPageLimit(1);
        viewerBookPager.addOnPageChangeListener(this);

        // 无保存状态时为首次创建
        isFirstCreate = savedInstanceState == null;
        isCreate = true;
        // 初始化显示页码
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                turnToPageByPageNo(bookState.leftPageNo);
            }
        });

        // shadow 最初隐藏
        shadow.setAlpha(0);

        // Local copies of the page rect from the shared state; setShadowLP, the highlight layout
        // and bitmap sizing all read these fields.
        pageX = bookState.pageX;
        pageY = bookState.pageY;
        pageW = bookState.pageW;
        pageH = bookState.pageH;

        // Must follow the page rect copies above because it reads pageH, pageY, pageX and pageW.
        setShadowLP();

        // 设置高亮检索位置, 不管有没有都需要设置
        setHighlightSearchLocation();

        // Registered last, after the pager, shadow and highlight views are set up, because the
        // gesture callbacks use them.
        gestureView.setViewerBookGestureListener(this);
    }

    /**
     * 监听下载完成广播
     */
    private void initBookBaseReceiver() {
        // The actions added here are the three that BookBaseReceiver.onReceive compares against; a
        // new action must be added in both places.
        bookBaseReceiver = new BookBaseReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bravano.vvportal.viewer.download.pdf.jump.over");
        filter.addAction("com.bravano.vvportal.viewer.download.img.jump.over");
        filter.addAction("com.bravano.vvportal.viewer.download.big.zip.over");
        BroadcastTool.registerLocalReceiver(bookBaseReceiver, filter);
    }

    /**
     * 设置阴影LP
     */
    private void setShadowLP() {
        // The shadow is as tall as the page and is offset from top and bottom by pageY; its width
        // comes from the dimension resource and is also used in onPageMoving.
        shadowWidth = getResources().getDimension(R.dimen.viewer_page_shadow_width);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) shadow.getLayoutParams();
        layoutParams.height = (int) pageH;
        layoutParams.topMargin = (int) pageY;
        layoutParams.bottomMargin = (int) pageY;
        // Example: windowWidth 1080, pageX 40, pageW 1000 gives ceil(1080 - 40 - 1000) = 40.
        shadowTranslationRightMargin = (float) Math.ceil(windowWidth - pageX - pageW);
        shadow.setLayoutParams(layoutParams);
    }

    /**
     * 设置高亮检索的布局大小和页码位置
     */
    private void setHighlightSearchLocation() {
        // Landscape splits the page rect into two halves, one image view per page of the spread;
        // portrait uses the left view over the whole rect. Example: pageX 40, pageW 1000 gives a
        // left view at 40 and a right view at 540, each 500 wide.
        if (isLand) {
            // left image view
            RelativeLayout.LayoutParams ivParamLeft = (RelativeLayout.LayoutParams) ivSearchLeft.getLayoutParams();
            ivParamLeft.leftMargin = (int) pageX;
            ivParamLeft.topMargin = (int) pageY;
            ivParamLeft.width = (int) (pageW / 2);
            ivParamLeft.height = (int) pageH;
            ivSearchLeft.setLayoutParams(ivParamLeft);

            // right image view
            RelativeLayout.LayoutParams ivParamRight = (RelativeLayout.LayoutParams) ivSearchRight.getLayoutParams();
            ivParamRight.leftMargin = (int) (pageX + pageW / 2);
            ivParamRight.topMargin = (int) pageY;
            ivParamRight.width = (int) (pageW / 2);
            ivParamRight.height = (int) pageH;
            ivSearchRight.setLayoutParams(ivParamRight);
        } else {
            RelativeLayout.LayoutParams ivParamLeft = (RelativeLayout.LayoutParams) ivSearchLeft.getLayoutParams();
            ivParamLeft.leftMargin = (int) pageX;
            ivParamLeft.topMargin = (int) pageY;
            ivParamLeft.width = (int) (pageW);
            ivParamLeft.height = (int) pageH;
            ivSearchLeft.setLayoutParams(ivParamLeft);
        }
    }

    /**
     * Called repeatedly while a page is dragged; mTrans is the page's current translation, which
     * the shadow follows.
     */
    @Override
    public void onPageMoving(View page, float mTrans) {
        shadow.setAlpha(1);
        // Example: mTrans -300, shadowWidth 20 and a right margin of 40 give a shadow translation
        // of -300 + 20 - 40 = -320.
        shadow.setTranslationX(mTrans + shadowWidth - shadowTranslationRightMargin);

        // hidden rl attach
        if (!isHiddenAttach) {
            rlPageAttach.setVisibility(View.INVISIBLE);
            rlMedia.setVisibility(View.INVISIBLE);
            isHiddenAttach = true;
        }
    }

    /**
     * Ends a turn: hides the shadow, shows the attach and media containers again and clears
     * disablePager, which turnToPageByPageNo set when it started a programmatic turn.
     */
    @Override
    public void onPageEndMove() {
        ViewerBookState bookState = ViewerBookState.getInstance();
        // hidden shadow
        shadow.setAlpha(0);

        // show rl attach
        rlPageAttach.setVisibility(View.VISIBLE);
        rlMedia.setVisibility(View.VISIBLE);
        isHiddenAttach = false;

        // Clearing this re-enables swiping after a jump started by turnToPageByPageNo.
        bookState.disablePager = false;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(int i) {
        // isPageSelected is true here because the call comes from the pager, which lets
        // pageSelectedRefreshView skip the first selection on a recreated activity.
        pageSelectedRefreshView(i, true, false);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /**
     * 刷新页面所有物理内容
     */
    private void pageSelectedRefreshView(int position, boolean isPageSelected, boolean isReloadPage) {
        // On a recreated activity the first pager selection after setViews is skipped once; a
        // fresh start (isFirstCreate true) never skips it.
        if (!isFirstCreate && isPageSelected && isCreate) {
            isCreate = false;
            return;
        }

        final ViewerBookState bookState = ViewerBookState.getInstance();
        // Both flags are cleared so that later selections are never skipped.
        isFirstCreate = false;
        isCreate = false;

        // 左右页码数组
        int[] pageNoArray = PdfUtil.getLeftRightPageNoByPosition(isLand, bookState.haveCover, position);

        // 判断是否为翻页操作
        boolean isTurnPageAction = checkIsTurnPageAction(pageNoArray);

        // 重置状态数据
        bookState.leftPageNo = pageNoArray[0];
        bookState.rightPageNo = pageNoArray[1];
        // checkIsTurnPageAction has already compared against the old lastReadPage above;
        // lastReadPage becomes the new left page only after that, otherwise every selection would
        // count as not turning.
        bookState.lastReadPage = pageNoArray[0];

        // 统计数据
        StatisticWorker.viewPage(bookState.bookId, bookState.book.companyId, bookState.leftPageNo, bookState.serialNo, bookState.isBuy);

        // 设置selectNavigatorPageNum
        bookToolBarFragment.setNavigatorPageNum();
        // 隐藏高亮搜索
        hiddenHighlightSearch();
        // 删除所有link容器中数据
        mediaManagerInterface.removeMediaLink();
        // 处理书页页码变化所有关联事情
        if (lowTurnPageRunnable != null) {
            // Cancels the refresh from an earlier selection that has not run yet, so fast swiping
            // does not trigger observer, highlight and media work for skipped spreads.
            mHandler.removeCallbacks(lowTurnPageRunnable);
        }
        // Page-dependent work is deferred into this runnable; only the cheap state updates and
        // link removal above run immediately.
        lowTurnPageRunnable = new Runnable() {
            @Override
            public void run() {
                // 通知书页被选中
                bookPageSelectedObserverManager.notifyObserverByPageNo(bookState.leftPageNo, isReloadPage);
                // 切换书签图标
                refreshBookmarkIcon();
                // 显示高亮搜索
                showHighlightSearch();
                // 刷新缩放页码
                refreshZoomPage();
                // 切换音频
                refreshMedia(bookState, isTurnPageAction);
            }
        };
        // A 500 ms delay: a selection followed by another within that time never runs its own
        // refresh.
        mHandler.postDelayed(lowTurnPageRunnable, 500);
    }

    /**
     * 刷新音频控制器
     */
    private void refreshMedia(final ViewerBookState bookState, final boolean isTurnPageAction) {
        // Media preparation runs on a new background thread; any exception there is logged rather
        // than passed on.
        new Thread() {
            @Override
            public void run() {
                try {
                    boolean isLeftValid = PdfUtil.checkValidPageNo(isLand, bookState.haveCover, bookState.pageCounts, bookState.leftPageNo);
                    // Uses the left page unless checkValidPageNo rejects it, in which case the
                    // spread's right page number is used.
                    int pageNo = isLeftValid ? bookState.leftPageNo : bookState.rightPageNo;
                    mediaManagerInterface.prepareChangePageMedia(pageNo, isLand, isTurnPageAction);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        }.start();
    }

    /**
     * Returns false when lastReadPage is already on the new spread, which means the same spread is
     * shown again rather than turned. Example in landscape: lastReadPage 4 with spread [4, 5]
     * gives false, with [6, 7] gives true.
     */
    private boolean checkIsTurnPageAction(int[] pageNoArray) {
        ViewerBookState bookState = ViewerBookState.getInstance();

        boolean isTurnPage = true;
        if (isLand) {
            if (bookState.lastReadPage == pageNoArray[0] || bookState.lastReadPage == pageNoArray[1]) {
                isTurnPage = false;
            }
        } else {
            if (bookState.lastReadPage == pageNoArray[0]) {
                isTurnPage = false;
            }
        }

        return isTurnPage;
    }

    /**
     * 根据pageNo判断转到那一页 （检查pageNo和isZoom是否共存）
     *
     * @param pageNo
     */
    private void turnToPageByPageNo(int pageNo) {
        // Page numbers rejected by checkValidTurnPageNo are ignored, so prev/next past either end
        // of the book, or a bad link target, do nothing.
        final ViewerBookState bookState = ViewerBookState.getInstance();
        final boolean isValidPageNo = PdfUtil.checkValidTurnPageNo(isLand, bookState.haveCover, bookState.pageCounts, pageNo);
        if (isValidPageNo) {
            // 如果页码有效
            int position = PdfUtil.getPositionByPageNo(isLand, bookState.haveCover, bookState.pageCounts, pageNo);

            // 当前位置
            int currentPosition = viewerBookPager.getCurrentItem();
            // The pager raises no onPageSelected when the position does not change, so the refresh
            // is called directly with isPageSelected false, which is never skipped.
            if (currentPosition == position) {
                pageSelectedRefreshView(position, false, false);
            } else {
                // 非缩放状态禁用左右滑动
                if (!bookState.isZoomState) {
                    // Swiping is disabled during a programmatic turn outside zoom mode;
                    // onPageEndMove or switchZoomToNormal clears the flag.
                    bookState.disablePager = true;
                }

                // Triggers onPageSelected, which performs the refresh for the new position.
                viewerBookPager.setCurrentItem(position);
            }
        }
    }

    @Override
    public void onBookmarkClick(int currentPageNo) {
        changePageWhileMenuClick(currentPageNo);
    }

    @Override
    public void onThumbnailClick(int currentPageNo) {
        changePageWhileMenuClick(currentPageNo);
    }

    @Override
    public void onViewerMenuClick(int currentPageNo) {
        changePageWhileMenuClick(currentPageNo);
    }

    /**
     * menu 点击时切换页面操作
     *
     * @param currentPageNo
     */
    private void changePageWhileMenuClick(int currentPageNo) {
        // Dismisses the menu with state loss allowed so a page jump from the menu still works if
        // state has already been saved.
        ViewerMenuFragment fragment = (ViewerMenuFragment) fragmentManager.
                findFragmentByTag("tag_frag_viewer_menu");
        if (fragment != null) {
            // 消除Menu
            fragment.dismissAllowingStateLoss();
        }

        turnToPageByPageNo(currentPageNo);
    }

    /**
     * Landscape steps back one spread (two pages), portrait one page. Example: leftPageNo 6 in
     * landscape targets page 4; an out-of-range result is dropped by turnToPageByPageNo.
     */
    @Override
    public void turnPageToPrevious() {
        ViewerBookState bookState = ViewerBookState.getInstance();
        int pageNo;

        if (isLand) {
            pageNo = bookState.leftPageNo - 2;
        } else {
            pageNo = bookState.leftPageNo - 1;
        }

        turnToPageByPageNo(pageNo);

    }

    /**
     * Landscape steps forward two pages, portrait one. Example: leftPageNo 6 in portrait targets
     * page 7.
     */
    @Override
    public void turnPageToNext() {
        ViewerBookState bookState = ViewerBookState.getInstance();
        int pageNo;

        if (isLand) {
            pageNo = bookState.leftPageNo + 2;
        } else {
            pageNo = bookState.leftPageNo + 1;
        }

        turnToPageByPageNo(pageNo);
    }

    @Override
    public void switchToolBar() {
        // Same toolbar toggle as the menu key and the first back press while the toolbar is
        // visible.
        bookToolBarFragment.handleBtnSwitchToolClick();
    }

    // ViewerBookGestureDetectorView Listeners
    @Override
    public void onDownCallBack(float x, float y) {
        // Touch callbacks reach the zoom fragment only once it has been created; before that, only
        // the toolbar switch button reacts.
        if (bookZoomFragment != null) {
            bookZoomFragment.touchDown(x, y);
        }

        // 显示切换按钮并延时隐藏
        bookToolBarFragment.showSwitchBtnAndDelayHidden();
    }

    @Override
    public void zoomDraggingCallBack(float distanceX, float distanceY) {
        if (bookZoomFragment != null) {
            bookZoomFragment.dragging(distanceX, distanceY);
        }
    }

    @Override
    public void startShowZoomCallBack(float x, float y) {
        // Entering zoom first ensures the zoom fragment exists, so the startZoom below receives
        // the gesture.
        switchNormalToZoom();

        if (bookZoomFragment != null) {
            bookZoomFragment.startZoom(x, y);
        }
    }

    @Override
    public void zoomingCallBack(float scale, float focusX, float focusY) {
        if (bookZoomFragment != null) {
            bookZoomFragment.zooming(scale, focusX, focusY);
        }
    }

    @Override
    public void endZoomCallBack() {
        if (bookZoomFragment != null) {
            bookZoomFragment.endZoom();
        }
    }

    @Override
    public void doubleTapCallBack(float x, float y) {
        // A double tap also switches to zoom mode before the fragment handles the tap position.
        switchNormalToZoom();
        if (bookZoomFragment != null) {
            bookZoomFragment.doubleTap(x, y);
        }
    }

    @Override
    public void onUpCallBack() {
        if (bookZoomFragment != null) {
            bookZoomFragment.touchUp();
        }

        // Lifting the finger always ends any volume change started by a long press.
        hiddenAudioInfoView();
    }

    @Override
    public void onLongPressCallBack(MotionEvent e) {
        // Long press opens the volume view at the touch point; showAudioInfoView ignores it unless
        // audio is playing.
        showAudioInfoView(e.getX(), e.getY());
    }

    @Override
    public void onChangeAudioParamCallBack(float x, float y) {
        if (audioInfoView != null) {
            audioInfoView.changeAudio(x, y);
        }
    }

    /**
     * In zoom mode the zoom fragment checks the confirm button; otherwise the observer of the
     * current left page decides. If neither exists, the result is false.
     */
    @Override
    public boolean onCheckConfirmButton(float x, float y) {
        boolean isClickButton = false;
        ViewerBookState bookState = ViewerBookState.getInstance();

        if (bookState.isZoomState) {
            if (bookZoomFragment != null) {
                isClickButton = bookZoomFragment.checkInConfirmButtonRect(x, y);
            }
        } else {
            isClickButton = bookPageSelectedObserverManager.checkClickConfirmButton(bookState.leftPageNo, x, y);
        }

        return isClickButton;
    }

    /**
     * 切换普通页面到缩放状态
     */
    private void switchNormalToZoom() {
        // Does nothing if zoom mode is already on, so repeated zoom gestures do not add or show
        // the fragment again.
        ViewerBookState bookState = ViewerBookState.getInstance();

        if (!bookState.isZoomState) {
            bookState.isZoomState = true;
            showBookZoomFragment();
            refreshZoomPage();
            refreshBookmarkIcon();

            // The pager is disabled so swipes go to zooming, and the shadow is cleared in case a
            // turn was in progress.
            if (viewerBookPager != null) {
                viewerBookPager.setEnabled(false);
                // 缩放状态隐藏阴影
                shadow.setAlpha(0);
            }
        }
    }

    /**
     * 刷新缩放页面的页码
     */
    private void refreshZoomPage() {
        if (bookZoomFragment != null) {
            bookZoomFragment.refreshZoomPage(ViewerBookState.getInstance().leftPageNo);
        }
    }

    /**
     * 切换缩放状态到普通状态
     */
    private void switchZoomToNormal() {
        // Leaves zoom mode, clears disablePager, hides the zoom fragment and enables and shows the
        // pager again.
        ViewerBookState bookState = ViewerBookState.getInstance();
        bookState.isZoomState = false;
        bookState.disablePager = false;
        // 隐藏Zoom
        hiddenBookZoomFragment();
        // 刷新收藏页码图标（显示切换）
        refreshBookmarkIcon();

        if (viewerBookPager != null) {
            viewerBookPager.setEnabled(true);
            viewerBookPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏BookZoomFragment
     */
    private void hiddenBookZoomFragment() {
        // Ensures the fragment exists first, so hiding it works even if it was never shown; its
        // drawn rect image is also cleared.
        checkAddBookZoomFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.hide(bookZoomFragment).commit();
        bookZoomFragment.clearDrawRectImage();
    }

    /**
     * 显示BookZoomFragment
     */
    private void showBookZoomFragment() {
        // Creates the fragment if needed, then shows it in its own transaction.
        checkAddBookZoomFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.show(bookZoomFragment).commit();
    }

    /**
     * 检查并添加Zoom Fragment
     */
    private void checkAddBookZoomFragment() {
        // Resolves the fragment in three steps: the field, then a fragment restored by tag, then a
        // new instance added to rl_viewer_page_zoom.
        if (bookZoomFragment == null) {
            bookZoomFragment = (BookZoomFragment) fragmentManager.findFragmentByTag(TAG_FRAG_VIEWER_ZOOM);
            if (bookZoomFragment == null) {
                bookZoomFragment = BookZoomFragment.newInstance();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.rl_viewer_page_zoom, bookZoomFragment, TAG_FRAG_VIEWER_ZOOM);
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * 显示音频信息view（如果正在播放）
     */
    private void showAudioInfoView(float x, float y) {
        // The volume view opens only while audio is playing; isShowAudioControl records that it is
        // shown.
        if (MediaPlayerModel.getInstance().getAudioPlaying()) {
            if (audioInfoView != null) {
                audioInfoView.startChange(x, y);
                audioInfoView.setVisibility(View.VISIBLE);
            }

            ViewerBookState.getInstance().isShowAudioControl = true;
        }
    }

    /**
     * 隐藏音频信息view
     */
    private void hiddenAudioInfoView() {
        if (audioInfoView != null) {
            audioInfoView.endChange();
            audioInfoView.setVisibility(View.INVISIBLE);
        }

        // The flag is cleared even if the view was never created.
        ViewerBookState.getInstance().isShowAudioControl = false;
    }

    @Override
    public void onAudioControlButtonCallback(ImageButton imageMusicBtn, ImageButton linkMusicBtn, ImageButton pageBgmBtn) {
        // The toolbar passes its three audio buttons here, and the media manager is initialised
        // with them and the media container.
        mediaManagerInterface.init(this, rlMedia, imageMusicBtn, linkMusicBtn, pageBgmBtn);
    }

    @Override
    public void onQuitBookButtonClick() {
        quitBook();
    }

    /**
     * 退出时清空资源并保存数据
     */
    private void quitBook() {
        // Quitting sends the close statistic with lastReadPage before clearResourceByQuitBook
        // releases the shared state, then broadcasts the quit and finishes through the base back
        // handling.
        final ViewerBookState bookState = ViewerBookState.getInstance();

        // 统计阅读数据
        StatisticWorker.openCloseBook(false, bookState.bookId, bookState.book.companyId, bookState.lastReadPage, bookState.serialNo, bookState.isBuy);

        // 阅读器状态设为false
        MyApplication.instance.inViewer = false;
        // -1 marks that no book is open in the viewer.
        MyApplication.instance.inViewerBookId = -1;

        // 清除所有资源
        clearResourceByQuitBook();

        // 发送退出阅读器广播
        sendQuitViewerBroadcast();

        // 退出阅读器
        super.onBackPressed();
    }

    @Override
    public void onSwitchBookMark() {
        // In landscape the right page's bookmark is toggled when checkContentValidPage accepts it,
        // otherwise the left page's; portrait always uses the left page.
        ViewerBookState bookState = ViewerBookState.getInstance();
        if (isLand) {
            if (PdfUtil.checkContentValidPage(true, bookState.haveCover, bookState.pageCounts, bookState.rightPageNo, bookState.shidu)) {
                // 右侧页为有效页，切换右侧页的收藏状态
                switchPageBookMark(bookState.rightPageNo);
            } else {
                // 否则，切换左侧页收藏状态
                switchPageBookMark(bookState.leftPageNo);
            }
        } else {
            switchPageBookMark(bookState.leftPageNo);
        }
    }

    private void switchPageBookMark(int pageNo) {
        final ViewerBookState bookState = ViewerBookState.getInstance();
        // Pages rejected by checkContentValidPage are not toggled. For valid pages, the icon,
        // toolbar button, state set, stored bookmark and statistic are all updated; the statistic
        // code is 1 on removal and 2 on addition.
        if (PdfUtil.checkContentValidPage(isLand, bookState.haveCover, bookState.pageCounts, pageNo, bookState.shidu)) {
            // 页码有效
            if (bookState.bookmarks.contains(pageNo)) {
                // 如果是已经收藏了这一页
                // 修改图片为未收藏
                switchBookmarkIcon(bookState.leftPageNo, pageNo, false);
                // The icon is switched through the observer of the spread's left page even when
                // pageNo is the right page.
                bookToolBarFragment.setBtnBookMarkImage(false);
                // 修改bookState
                bookState.bookmarks.remove(Integer.valueOf(pageNo));
                // 向数据库发送删除数据请求
                BookViewerWorker.getInstance().deleteMemberBookmarkByBookId(pageNo, bookState.bookId, bookState.userId);
                // 统计数据发送
                StatisticWorker.bookmarkAction(bookState.bookId, bookState.book.companyId, pageNo, bookState.serialNo, 1);
            } else {
                // 如果未收藏这一页
                // 修改图片为已收藏状态
                switchBookmarkIcon(bookState.leftPageNo, pageNo, true);
                bookToolBarFragment.setBtnBookMarkImage(true);
                // 修改bookState
                bookState.bookmarks.add(pageNo);
                // 向数据库发送添加数据请求
                BookViewerWorker.getInstance().insertMemberBookmark(pageNo, bookState.bookId, bookState.userId);
                // 统计数据发送
                StatisticWorker.bookmarkAction(bookState.bookId, bookState.book.companyId, pageNo, bookState.serialNo, 2);
            }
        }
    }

    /**
     * 切换书签图标状态
     */
    public void refreshBookmarkIcon() {
        // Landscape picks the right page when it is a valid content page, otherwise the left page,
        // the same choice onSwitchBookMark makes, so the toolbar shows the state of the page a
        // toggle would change.
        final ViewerBookState bookState = ViewerBookState.getInstance();
        boolean hasBookmark;
        if (isLand) {
            if (PdfUtil.checkContentValidPage(true, bookState.haveCover, bookState.pageCounts, bookState.rightPageNo, bookState.shidu)) {
                // 右侧页为有效页，修复右侧页的收藏状态图标
                hasBookmark = refreshPageBookmark(bookState.rightPageNo);
            } else {
                // 否则，修复左侧页收藏状态图标
                hasBookmark = refreshPageBookmark(bookState.leftPageNo);
            }
        } else {
            hasBookmark = refreshPageBookmark(bookState.leftPageNo);
        }

        // The toolbar button reflects only the page chosen above.
        bookToolBarFragment.setBtnBookMarkImage(hasBookmark);
    }

    /**
     * Returns true only when the page is a valid content page and is in bookmarks; otherwise the
     * icon is hidden and false is returned.
     */
    private boolean refreshPageBookmark(int pageNo) {
        boolean hasBookmark = false;

        ViewerBookState bookState = ViewerBookState.getInstance();
        if (PdfUtil.checkContentValidPage(isLand, bookState.haveCover, bookState.pageCounts, pageNo, bookState.shidu) &&
                bookState.bookmarks.contains(pageNo)) {
            switchBookmarkIcon(bookState.leftPageNo, pageNo, true);
            hasBookmark = true;
        } else {
            switchBookmarkIcon(bookState.leftPageNo, pageNo, false);
        }

        return hasBookmark;
    }

    /**
     * 切换书签图标显示方式
     *
     * @param isShow
     */
    private void switchBookmarkIcon(int leftPageNo, int bookmarkPageNo, boolean isShow) {
        // Routed by the spread's left page number, because observers are registered under that
        // key.
        bookPageSelectedObserverManager.changePageBookmarkVisible(leftPageNo, bookmarkPageNo, isShow);
    }

    @Override
    public void onRefreshCurrentPage() {
        // Redraws the current spread with isReloadPage true, which reaches the page observer
        // through the delayed refresh.
        ViewerBookState bookState = ViewerBookState.getInstance();
        int position = PdfUtil.getPositionByPageNo(isLand, bookState.haveCover, bookState.pageCounts, bookState.leftPageNo);
        pageSelectedRefreshView(position, false, true);
    }

    @Override
    public void onRefreshViewPager() {
        // Rebuilds the adapter with a position count from the current pageCounts, then returns to
        // the current left page.
        if (viewerBookPager != null) {
            // 重置viewerPager总页数
            ViewerBookState bookState = ViewerBookState.getInstance();
            int position = PdfUtil.getPositionByPageNo(isLand, bookState.haveCover, bookState.pageCounts, bookState.pageCounts);
            BookPagerAdapter bookPagerAdapter = new BookPagerAdapter(getFragmentManager());
            bookPagerAdapter.setPositionCount(position + 1);
            viewerBookPager.setAdapter(bookPagerAdapter);
            // Setting a new adapter resets the pager's position, so the current spread is restored
            // here.
            turnToPageByPageNo(bookState.leftPageNo);
        }
    }

    public void switchAudioInfo(boolean show) {
        bookToolBarFragment.switchAudioInfoVisible(show);
    }

    /**
     * 隐藏搜索关键词的高亮显示
     */
    @Override
    public void onHiddenHighlightSearch() {
        hiddenHighlightSearch();
    }

    /**
     * 检索关键词跳转到某一页
     *
     * @param pageNo page no
     */
    @Override
    public void onTurnPage(int pageNo) {
        turnToPageByPageNo(pageNo);
    }

    /**
     * In portrait only the left view is used, so it is the only one hidden.
     */
    public void hiddenHighlightSearch() {
        if (isLand) {
            hiddenHighlightImageView(ivSearchLeft);
            hiddenHighlightImageView(ivSearchRight);
        } else {
            hiddenHighlightImageView(ivSearchLeft);
        }
    }

    /**
     * 隐藏一个高亮显示View
     */
    private void hiddenHighlightImageView(ImageView imageView) {
        if (imageView != null) {
            imageView.setVisibility(View.INVISIBLE);
            // Besides being hidden, the view has its image cleared, so the next show starts
            // without a cached bitmap.
            CommonUtil.clearImageView(imageView);
        }
    }

    /**
     * 获取所有高亮显示
     */
    private void showHighlightSearch() {
        // The user's selected search hit comes from the data fragment; each visible page draws its
        // own hits and marks the selected ones.
        SearchListItem selectTextItem = getViewerDataFragment().getUserSelectText();
        ViewerBookState bookState = ViewerBookState.getInstance();

        if (isLand) {
            showHighlightImageView(ivSearchLeft, bookState.leftPageNo, selectTextItem);
            showHighlightImageView(ivSearchRight, bookState.rightPageNo, selectTextItem);
        } else {
            showHighlightImageView(ivSearchLeft, bookState.leftPageNo, selectTextItem);
        }

        // 设置缩放状态缩放
        if (bookState.isZoomState) {
            // In zoom mode the new highlight views take the current zoom scale and offset so they
            // stay aligned with the zoomed page.
            changeSearchPageScale(bookState.zoomScale, bookState.zoomTranslationX, bookState.zoomTranslationY);
        }
    }

    /**
     * 显示一个高亮显示view
     */
    private void showHighlightImageView(ImageView imageView, int pageNo, SearchListItem selectTextItem) {
        // Reuses the bitmap already in the view when there is one; otherwise it creates one the
        // size of a page. The bitmap is cleared to transparent before drawing.
        if (imageView != null) {
            // draw bit map
            Text drawText = getDrawTextByPageNo(pageNo);

            // 如果数据符合
            if (drawText != null && drawText.getPageNo() == pageNo) {
                // get image view bit map
                Bitmap bitmap;
                BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
                // Reusing the bitmap avoids a new allocation for every page change; the earlier
                // highlights are erased below before drawing.
                if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
                    bitmap = bitmapDrawable.getBitmap();
                } else {
                    int width, height;
                    if (isLand) {
                        width = (int) (pageW / 2);
                        height = (int) pageH;
                    } else {
                        width = (int) pageW;
                        height = (int) pageH;
                    }

                    // Example: pageW 1000, pageH 1400 in landscape gives a 500 x 1400 bitmap per
                    // page, in portrait 1000 x 1400.
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                }

                // select index array
                ArrayList<Integer> selectIndexArray = null;
                // The selected-hit indexes apply only when the selection is on this page;
                // otherwise null is passed and no hit is marked as selected.
                if (selectTextItem != null && selectTextItem.getPageNo() == pageNo) {
                    selectIndexArray = selectTextItem.getSelectIndexArray();
                }

                // reset bit map
                bitmap.eraseColor(Color.argb(0, 0, 0, 0));

                // draw
                bitmap = mFind.drawFindCoordinate(bitmap, drawText, selectIndexArray);

                // set bit map and show imageView
                imageView.setImageBitmap(bitmap);
                // The view shows whatever bitmap drawFindCoordinate returned.
                imageView.setVisibility(View.VISIBLE);
            } else {
                // With no hits for this page the old bitmap is erased and the view hidden, so
                // highlights from an earlier page never stay visible.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
                if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
                    bitmapDrawable.getBitmap().eraseColor(Color.argb(0, 0, 0, 0));
                }
                imageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns null when the search XML file cannot be located because the SD card is not mounted,
     * or when shidu is set and pageNo equals bookFreePages; otherwise the parser builds the page's
     * highlight rects from the decrypted XML and this page's result list.
     */
    public Text getDrawTextByPageNo(int pageNo) {
        ViewerBookState bookState = ViewerBookState.getInstance();
        File xmlSaveFile;
        try {
            xmlSaveFile = FileTool.getSearchXmlFile(bookState.bookId, pageNo);
        } catch (SdCardNotMountException e) {
            LogTool.error(e);
            return null;
        }
        InputStream is = FileUtil.decryptXml(xmlSaveFile);
        TextXMLParser parser = new TextXMLParser();
        // The result list is looked up under pageNo in the data fragment's result map and passed
        // to the parser as is.
        return bookState.shidu && bookState.bookFreePages == pageNo ? null : parser.getSearchTextRects(is,
                (ArrayList) getViewerDataFragment().getResultSiteList().get(Integer.valueOf(pageNo)), pageNo);
    }

    /**
     * 切换缩放状态到普通状态
     */
    @Override
    public void onSwitchZoomToNormal() {
        switchZoomToNormal();
    }

    /**
     * 切换缩放比例
     *
     * @param scale
     * @param distanceX
     * @param distanceY
     */
    @Override
    public void onChangePageScale(float scale, float distanceX, float distanceY) {
        // Zoom changes scale and offset both the search highlights and the media overlay, so they
        // move with the page.
        changeSearchPageScale(scale, distanceX, distanceY);
        mediaManagerInterface.changeMediaPageScale(scale, distanceX, distanceY);
    }

    /**
     * 切换选中页面的左右上下偏移量
     *
     * @param distanceX
     * @param distanceY
     */
    @Override
    public void onChangePageTranslate(float distanceX, float distanceY) {
        // Panning in zoom moves the highlights and media together.
        changeSearchPageTranslate(distanceX, distanceY);
        mediaManagerInterface.changeMediaPageTranslate(distanceX, distanceY);
    }

    /**
     * 拖动高亮检索界面
     *
     * @param distanceX
     * @param distanceY
     */
    public void changeSearchPageTranslate(float distanceX, float distanceY) {
        // Scrolls the attach container by the zoom offset plus the page origin. Example: distanceX
        // 100 with pageX 40 scrolls to x 140.
        ViewerBookState bookState = ViewerBookState.getInstance();
        float translateX = distanceX + bookState.pageX;
        float translateY = distanceY + bookState.pageY;

        rlPageAttach.scrollTo((int) translateX, (int) translateY);
    }

    /**
     * 缩放检索界面
     *
     * @param scale
     * @param distanceX
     * @param distanceY
     */
    public void changeSearchPageScale(float scale, float distanceX, float distanceY) {
        // Scales each highlight view from its top-left corner.
        if (isLand) {
            // left
            ivSearchLeft.setPivotX(0);
            ivSearchLeft.setPivotY(0);
            ivSearchLeft.setScaleX(scale);
            ivSearchLeft.setScaleY(scale);

            // right
            ivSearchRight.setPivotY(0);
            ivSearchRight.setPivotX(0);
            ivSearchRight.setScaleX(scale);
            ivSearchRight.setScaleY(scale);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivSearchRight.getLayoutParams();
            // Shifts the right half so it stays beside the scaled left half. Example: leftMargin
            // 540, pageX 40, scale 2 gives 500; the left half then spans 40 to 1040 and the right
            // starts at 540 + 500 = 1040.
            ivSearchRight.setTranslationX((layoutParams.leftMargin - pageX) * (scale - 1));
        } else {
            // left
            ivSearchLeft.setPivotX(0);
            ivSearchLeft.setPivotY(0);
            ivSearchLeft.setScaleX(scale);
            ivSearchLeft.setScaleY(scale);
        }

        // The offsets are cut to whole pixels before the translate step.
        changeSearchPageTranslate((int) distanceX, (int) distanceY);
    }

    /**
     * 超链page跳转
     *
     * @param pageValue pageValue
     */
    @Override
    public void onLinkToPage(String pageValue) {
        // Page links carry the target page number as text; empty or non-numeric values do nothing
        // beyond the printed stack trace.
        if (!TextUtils.isEmpty(pageValue)) {
            int gotoPageNo;
            try {
                gotoPageNo = Integer.parseInt(pageValue);
                turnToPageByPageNo(gotoPageNo);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 超链url跳转
     *
     * @param urlValue urlValue
     */
    @Override
    public void onLinkToUrl(String urlValue) {
        // Empty URL values are ignored.
        if (!TextUtils.isEmpty(urlValue)) {
            openUrl(urlValue);
        }
    }

    /**
     * 超链服务跳转
     *
     * @param serviceValue serviceValue
     */
    @Override
    public void onLinkToService(String serviceValue) {
        // The value is split on the delimiter into id, path and optional structure: three parts
        // give all three, two parts use structure 0, and any other count is ignored. String.split
        // drops trailing empty strings, so a value that ends with the delimiter counts as fewer
        // parts.
        if (!TextUtils.isEmpty(serviceValue)) {
            String delimiter = "&qiuheti&";
            String[] tempArray = serviceValue.split(delimiter);
            if (tempArray.length == 3) {
                // 包含服务类型
                try {
                    // Any empty part cancels the link, and a non-numeric id or structure is logged
                    // without opening anything.
                    if (!TextUtils.isEmpty(tempArray[0]) && !TextUtils.isEmpty(tempArray[1]) && !TextUtils.isEmpty(tempArray[2])) {
                        int serviceId = Integer.parseInt(tempArray[0]);
                        String servicePath = tempArray[1];
                        int structure = Integer.parseInt(tempArray[2]);
                        openServiceActivity(servicePath, serviceId, structure);
                    }
                } catch (NumberFormatException e) {
                    LogTool.error(e);
                }
            } else if (tempArray.length == 2) {
                // 无服务类型，默认为0
                try {
                    if (!TextUtils.isEmpty(tempArray[0]) && !TextUtils.isEmpty(tempArray[1])) {
                        int serviceId = Integer.parseInt(tempArray[0]);
                        String servicePath = tempArray[1];
                        openServiceActivity(servicePath, serviceId, 0);
                    }
                } catch (NumberFormatException e) {
                    LogTool.error(e);
                }
            }
        }
    }

    public void onMenuHide() {
        bookToolBarFragment.onMenuHide();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // The hardware menu key toggles the toolbar and is consumed; every other key goes to the
        // base handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            bookToolBarFragment.handleBtnSwitchToolClick();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // With no back stack entries, back goes to whetherQuit; with entries, back is handled only
        // when UITool.loginDialogIsTop reports the login dialog on top, otherwise it is ignored.
        int backStackCount = fragmentManager.getBackStackEntryCount();
        if (backStackCount == 0) {
            whetherQuit();
        } else {
            // 根据登录框状态决定是否执行返回
            if (UITool.loginDialogIsTop(fragmentManager)) {
                super.onBackPressed();
            }
        }
    }

    private void whetherQuit() {
        final ViewerBookState bookState = ViewerBookState.getInstance();

        // While the toolbar is visible, back goes to the toolbar switch instead of quitting;
        // quitting needs toolBarVisible to be false.
        if (bookState.toolBarVisible) {
            bookToolBarFragment.handleBtnSwitchToolClick();
        } else {
            quitBook();
        }
    }

    /**
     * Receives the three download-finished actions registered in initBookBaseReceiver and
     * refreshes the matching page content or media.
     */
    class BookBaseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final ViewerBookState bookState = ViewerBookState.getInstance();
            String action = intent.getAction();

            if ("com.bravano.vvportal.viewer.download.pdf.jump.over".equals(action)) {
                // 跳转下载下载完成刷新页面
                final int jumpPageNo = intent.getIntExtra("jumpPageNo", -1);
                // Reacts only to pages near the current spread, from leftPageNo - 2 to leftPageNo
                // + 3. Example: leftPageNo 10 accepts 8 to 13. A missing extra (-1) passes only
                // when leftPageNo is 1 or less.
                if (bookState.leftPageNo - 2 <= jumpPageNo && jumpPageNo <= bookState.leftPageNo + 3) {
                    // Maps the downloaded page to its spread so the observer registered under that
                    // spread's left page is told to show it.
                    final int[] pageNoArray = PdfUtil.getLeftRightPageNoByPageNo(isLand, bookState.haveCover, bookState.pageCounts, jumpPageNo);
                    final int leftNo = pageNoArray[0];
                    // 调用跳转完成接口
                    bookPageSelectedObserverManager.pdfJumpCompleteShowPage(leftNo);
                    // 跳转下载pdf文件解压完成播放音频
                    refreshMedia(bookState, false);
                }
            } else if ("com.bravano.vvportal.viewer.download.big.zip.over".equals(action)) {
                // 大文件下载完成
                bookPageSelectedObserverManager.checkPdfJump(bookState.leftPageNo);
            } else if ("com.bravano.vvportal.viewer.download.img.jump.over".equals(action)) {
                // 图片下载完成
                final int jumpPageNo = intent.getIntExtra("jumpPageNo", -1);
                final int jumpMediaId = intent.getIntExtra("jumpMediaId", -1);
                // The link image is refreshed only when checkShowPage says the downloaded page is
                // on the current spread.
                if (PdfUtil.checkShowPage(isLand, bookState.leftPageNo, bookState.rightPageNo, jumpPageNo)) {
                    mediaManagerInterface.refreshLinkImageByMediaIdPageNo(jumpMediaId, jumpPageNo);
                }
            }
        }
    }
}
