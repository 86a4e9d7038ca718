/*
 * Hosts the paged EPUB reader: it rebuilds an EPubXState from the saved bundle or the launching
 * intent, sizes the page area, and hands book, layout and font settings to a PageManager that
 * computes and renders pages behind a ViewPager. Page turns arrive from the pager listener, the
 * toolbar callback and EventBus events, and they end in turnToPage or the pager listener. Those in
 * turn update currentPage, the per-page start, end and title maps, the toolbar page readout, the
 * bookmark icon and the read progress. Font, text size and line-height changes lock paging,
 * recompute the page count and clear the maps. Note, bookmark, search and popup fragments are
 * driven from here too, and changed notes are written out when the reader closes.
 */
package com.bravano.vvportal.epubx.activity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BaseActivity3;
import com.bravano.vvportal.config.AppConfig;
import com.bravano.vvportal.constants.BookTypes;
import com.bravano.vvportal.logic.course.SharedSettings;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.epubx.EPubXLoader;
import com.bravano.vvportal.epubx.activity.fragment.EPubPagerAdapter;
import com.bravano.vvportal.epubx.activity.fragment.EditNoteFragment;
import com.bravano.vvportal.epubx.activity.fragment.NoteDialogueFragment;
import com.bravano.vvportal.epubx.activity.fragment.NotePopupMenuFragment;
import com.bravano.vvportal.epubx.activity.fragment.ShareNoteFragment;
import com.bravano.vvportal.epubx.activity.fragment.ShowAltFragment;
import com.bravano.vvportal.epubx.activity.model.AltData;
import com.bravano.vvportal.epubx.activity.model.AnchorInfo;
import com.bravano.vvportal.epubx.activity.model.BookmarkEntry;
import com.bravano.vvportal.epubx.activity.model.BookmarkRemoval;
import com.bravano.vvportal.epubx.activity.model.NoteAnchor;
import com.bravano.vvportal.epubx.activity.model.NoteChapter;
import com.bravano.vvportal.epubx.activity.model.NoteItem;
import com.bravano.vvportal.epubx.activity.model.PageInfo;
import com.bravano.vvportal.epubx.activity.state.EPubXState;
import com.bravano.vvportal.epubx.activity.view.CustomViewPager;
import com.bravano.vvportal.epubx.activity.view.OverlayView;
import com.bravano.vvportal.epubx.activity.view.ProgressTask;
import com.bravano.vvportal.epubx.event.ActivityEvent;
import com.bravano.vvportal.epubx.event.CancelEditNoteEvent;
import com.bravano.vvportal.epubx.event.CancelShareNoteEvent;
import com.bravano.vvportal.epubx.event.ComputeDoneEvent;
import com.bravano.vvportal.epubx.event.ComputeEvent;
import com.bravano.vvportal.epubx.event.CopyNoteEvent;
import com.bravano.vvportal.epubx.event.FinishNoteEvent;
import com.bravano.vvportal.epubx.event.FontSwitchEvent;
import com.bravano.vvportal.epubx.event.HideActionModeEvent;
import com.bravano.vvportal.epubx.event.HideToolBarEvent;
import com.bravano.vvportal.epubx.event.JumpNoteEvent;
import com.bravano.vvportal.epubx.event.MenuItemEvent;
import com.bravano.vvportal.epubx.event.NoteMenuHideEvent;
import com.bravano.vvportal.epubx.event.PageChangedEvent;
import com.bravano.vvportal.epubx.event.PageEvent;
import com.bravano.vvportal.epubx.event.PageSyncEvent;
import com.bravano.vvportal.epubx.event.ProgressDialogEvent;
import com.bravano.vvportal.epubx.event.SaveNoteEvent;
import com.bravano.vvportal.epubx.event.SearchCompleteEvent;
import com.bravano.vvportal.epubx.event.SearchJumpEvent;
import com.bravano.vvportal.epubx.event.ShareFriendEvent;
import com.bravano.vvportal.epubx.event.ShareLifeDataEvent;
import com.bravano.vvportal.epubx.event.ShareNoteEvent;
import com.bravano.vvportal.epubx.event.ShowAltEvent;
import com.bravano.vvportal.epubx.event.ShowEditNoteEvent;
import com.bravano.vvportal.epubx.event.ShowWebPageEvent;
import com.bravano.vvportal.epubx.event.SwitchMenuEvent;
import com.bravano.vvportal.epubx.event.SyncBookNoteEvent;
import com.bravano.vvportal.epubx.event.TurnChapterEvent;
import com.bravano.vvportal.epubx.menu.EpubMenuFragment;
import com.bravano.vvportal.epubx.menu.NoteNavigator;
import com.bravano.vvportal.epubx.menu.content.ContentListener;
import com.bravano.vvportal.epubx.menu.note.NoteListener;
import com.bravano.vvportal.epubx.menu.toc.TocListener;
import com.bravano.vvportal.epubx.notes.NoteCache;
import com.bravano.vvportal.epubx.notes.NoteHost;
import com.bravano.vvportal.epubx.reader.PageManager;
import com.bravano.vvportal.epubx.reader.ReaderHost;
import com.bravano.vvportal.epubx.search.model.SearchItem;
import com.bravano.vvportal.epubx.toolbar.EPubToolbar;
import com.bravano.vvportal.epubx.util.NoteFileUtils;
import com.bravano.vvportal.epubx.util.NoteUtils;
import com.bravano.vvportal.epubx.util.UnitConverter;
import com.bravano.vvportal.message.MessageHelper;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.statistic.BookStatisticHelper;
import com.bravano.vvportal.statistic.StatisticService;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.viewer.pdf.BookLoadTask;
import com.bravano.vvportal.viewer.questionbank.data.bean.QuestionAnswerInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EPubXActivity extends BaseActivity3 implements ReaderHost, EPubXHost, ShowAltFragment.AltDismissListener, ProgressTask.Listener, NoteHost {

    /**
     * Shared reader state, put whole into the bundle under "KEY_EPUBX_STATE" on save and read back
     * in restoreState, so anything the page logic needs across recreation has to live here.
     */
    public EPubXState readerState;
    EPubPagerAdapter pagerAdapter;

    @BindView(R.id.iv_epubx2_left_bookmark)
    public ImageView mLeftBookmark;
    @BindView(R.id.viewpager_epubx2)
    public CustomViewPager mViewPager;
    @BindView(R.id.rl_epubx2_root)
    public ViewGroup rootGroup;
    /**
     * Overlay view created by addLoadingView and passed to pageManager.init; it starts invisible
     * and fills the root layout.
     */
    public WebView contentView;
    private View progressView;

    /**
     * Holds the search subscriptions made by searchChapter; disposing it in onDestroy drops
     * results of a search still running on the io scheduler.
     */
    private CompositeDisposable disposables;
    private PageManager pageManager;
    /**
     * Both are created in restoreState; hideScreenRunnable is the pending task that clears
     * keep-screen-on, replaced on each keepScreenOn call.
     */
    private Handler handler;
    private Runnable hideScreenRunnable;
    private ProgressTask progressTask;
    /**
     * Selection action mode captured below API 23 so a click on one of its menu items can finish
     * it.
     */
    private ActionMode actionMode = null;
    /**
     * Set by onSwitchMenuItemEvent so onActionModeStarted leaves the system-built menu alone;
     * onActionModeFinished clears it.
     */
    private boolean actionModeHandled = false;

    //bookmark
    private int bookmarkState = 0;

    /**
     * Created once in attachToolbarCallback; page code calls its updatePageInfo and
     * setBookmarkFlag, so it must exist before the first page event arrives.
     */
    private ToolbarActions toolbarCallback = null;
    private EPubToolbar toolbar = null;

    /**
     * True while progressTask runs; reloadContent clears it after cancelling so that a new task is
     * started.
     */
    private boolean pageTaskRunning = false;
    /**
     * releaseResources calls pageManager.release only while this is true; initViews sets it and
     * onContentLoaded clears it.
     */
    private boolean pageReady = true;
    /**
     * Set when the state came from a saved bundle; toggleBookmark uses it once to re-add the
     * page's temporary bookmark marker and then clears it.
     */
    private boolean stateRestored = false;

    //Listener
    private ContentListener contentListener = null;
    private TocListener tocListener = null;
    private NoteListener noteListener = null;

    /**
     * Created in restoreState; updateNoteLayer attaches and removes its slot and setBookmarkFlag
     * marks that slot.
     */
    public NoteCache noteCache = null;

    /**
     * Page number to chapter title, filled from PageEvent; getPageTitle gives "" for pages without
     * one.
     */
    private HashMap<Integer, String> pageTitles = null;
    /**
     * Page number to start marker: 0, -1 or -2 from updateLeftBookmarks, or a PageInfo start
     * written by turnToPage; getPageSpan reads it and gives 0 when absent.
     */
    private HashMap<Integer, Integer> pageStartMap = null;
    /**
     * Page number to the span end reported by the last PageEvent for that page; getPageEnd gives 0
     * when absent.
     */
    private HashMap<Integer, Integer> pageEndMap = null;
    private boolean pagingFlag = false;
    /**
     * 1 while a jump has locked the pager through lockPaging, 2 for normal swiping; onPageEvent
     * sets it back to 2.
     */
    private int pagingMode = 2;
    /**
     * Turn type of the last turnToPage call.
     */
    private int turnMode = 3;
    /**
     * Set when a page is turned while paging is locked.
     */
    private boolean pendingPageSwitch = false;

    private String themeColor = "blue";
    /**
     * While a relayout runs, pageLocked is true and computeDone false; showToolbarPage, onSeekPage
     * and updatePageInfo skip their work until onNoteComputed or onComputeEvent flips both.
     */
    private boolean pageLocked = false;
    private boolean computeDone = false;
    /**
     * Screen position inside the current page: startPage is the toolbar's start value, pageSpan
     * the one-based screen index and pageSpanEnd the screen count, all feeding bookmark and
     * progress maths.
     */
    private int startPage = 0;
    /**
     * Page count from pageManager or ComputeEvent, plus the flow-layout end pages added by
     * adjustComputedPageCount; 0 means no count yet.
     */
    private int computedPageCount = 0;
    private int pageSpan = 0;
    private int pageSpanEnd = 1;
    /**
     * One-based current page, kept in step with readerState.page; the pager item is one lower.
     */
    private int currentPage = 0;
    /**
     * Number of content pages, set by updateMaxPage; pages beyond it exist only in flow layout.
     */
    private int lastPage = 0;
    /**
     * Set after a font change so the next toggleBookmark re-adds a marker at the new position of
     * the current screen.
     */
    private boolean bookmarkPending = false;

    private GestureDetector gestureDetector = null;

    @Override
    protected void sendStudyStatistic() {
        StatisticService.startViewerStudy((Context) this, readerState.book, (Book) null, String.valueOf(readerState.studyId));
    }

    @Override
    protected void sendLessonStatistic() {
        StatisticService.startViewerStudyWithLesson(this, readerState.book, null, String.valueOf(readerState.studyId), null);
    }

    @Override
    protected void onMenuDismissed() {
        restoreToolbar();
    }

    /**
     * Builds readerState from the saved bundle when there is one, else from the launch intent,
     * then derives the screen size and margins from it; initViews reads all of these, so this must
     * run first.
     */
    private void restoreState(Bundle savedInstanceState) {

        // A new NoteCache and Handler are made on every create, including after rotation.
        noteCache = new NoteCache();
        handler = new Handler();

        if (savedInstanceState != null) {
            readerState = (EPubXState) savedInstanceState.getSerializable("KEY_EPUBX_STATE");
            stateRestored = true;
        } else {
            readerState = (EPubXState) getIntent().getSerializableExtra("KEY_EPUBX_STATE_DATA");
        }

        if (readerState != null) {
            bookId = readerState.book.id;
            bookIdentifier = readerState.book.identifier;

            //横竖屏
            readerState.landscape = ScreenUtil.isLandscape();
            //获取屏幕尺寸
            DisplayMetrics dm = ScreenUtil.getDisplayMetrics();

            // The screen size is corrected for a navigation bar: in landscape the bar height is
            // taken off the width unless the bar sits at the bottom, in portrait it is taken off
            // the height. Example: portrait height 1920 with a 126 bar gives heightPixels 1794.
            if (ScreenUtil.hasNavigationBar(MyApplication.instance)) {
                int barH = ScreenUtil.getNavigationBarHeight(MyApplication.instance);
                int screenH = ScreenUtil.getScreenHeight(MyApplication.instance);
                int screenW = ScreenUtil.getScreenWidth(MyApplication.instance);
                if (readerState.landscape) {//横屏
                    dm.widthPixels = screenW - (ScreenUtil.isNavigationBarAtBottom() ? 0 : barH);
                } else {//竖屏
                    dm.heightPixels = screenH - barH;
                }
            }

            // The sample text is measured at the epubx_tv_text_size dimension across the usable
            // width; settings[0] is added to both vertical margins, each of which doubles its own
            // dimension. Example: top dimension 10 and settings[0] 40 give marginTop 60.
            int[] settings = ClickUtils.measureText(this, "test"
                    , getResources().getDimensionPixelSize(R.dimen.epubx_tv_text_size)
                    , 0, dm.widthPixels, true);

            readerState.marginHorizontal = getResources().getDimensionPixelSize(R.dimen.epubx_wv_margin_h);
            readerState.marginTop = getResources().getDimensionPixelSize(R.dimen.epubx_tv_top_margin_v) * 2 + settings[0];
            readerState.marginBottom = getResources().getDimensionPixelSize(R.dimen.epubx_tv_bot_margin_v) * 2 + settings[0];

            int w = dm.widthPixels;
            int h = dm.heightPixels;

            readerState.screenWidth = w;
            readerState.screenHeight = h;
            // textSize is kept in pixels from here on. UnitConverter turns the dp value from the
            // intent into pixels; saved state already holds pixels.
            if (savedInstanceState == null) {
                readerState.textSize = UnitConverter.dpToPx(this, readerState.textSize);
            }
            // currentPage starts at the stored page so onPageEvent accepts the first event for
            // that page.
            currentPage = readerState.page;
        }
    }

    /**
     * 重新计算页数
     */
    private void reloadContent() {

        // The old task's listener is cleared before it is cancelled so it is detached from this
        // activity, and pageTaskRunning is reset so the block below starts a new task.
        if (progressTask != null) {
            progressTask.setListener(null);
            progressTask.cancel(true);
            progressTask = null;
            pageTaskRunning = false;
        }

        if (!pageTaskRunning) {
            // In flow layout the stored page is clamped to maxPage; page 120 with maxPage 100
            // restarts at 100.
            if (readerState.flowLayout) {
                //流式页面 页码自动适应
                readerState.page = readerState.page > readerState.maxPage ? readerState.maxPage : readerState.page;
            }
            progressTask = new ProgressTask(this
                    , true
                    , readerState.book.identifier
                    , readerState.bookId
                    , readerState.page
                    , readerState.pageProgress);
            // Runs on the application's executorService rather than the default AsyncTask
            // executor.
            progressTask.executeOnExecutor(MyApplication.instance.executorService, new Void[0]);
            pageTaskRunning = true;
        }
    }

    /**
     * 工具条更新(字号)
     */
    private void refreshToolbar() {
        if (toolbar != null) {
            toolbar.refreshFontSize();
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // pageManager takes its view size in dp while readerState keeps pixels, so both dimensions
        // are converted here.
        int w = UnitConverter.pxToDp(this, readerState.screenWidth);
        int h = UnitConverter.pxToDp(this, readerState.screenHeight);
        pageManager.setViewSize(w, h);
        pageManager.setPageLayout(readerState.contentPath, readerState.pageStyle, readerState.pageMode, readerState.pageTheme);

        //是否是本地文件
        if (pageManager.isLocalFile() && readerState.landscape) {
            readerState.landscape = false;
            readerState.landscapeDisabled = true;
        } else {
            readerState.landscapeDisabled = false;
        }

        // Order matters: updateMaxPage sets lastPage, which onNoteComputed, updateLeftBookmarks
        // and the pager adapter then use as the page bound.
        updateMaxPage();
        onNoteComputed(readerState.bookId, readerState.textSize, readerState.lineHeight, readerState.font, readerState.landscape, lastPage);
        updateLeftBookmarks(lastPage);
        pendingPageSwitch = false;
        mViewPager.setPagingEnabled(true);

        //初始化PageAdapter
        FragmentManager fm = getSupportFragmentManager();
        pagerAdapter = new EPubPagerAdapter(fm, readerState, lastPage, pagingFlag);
        mViewPager.setAdapter(pagerAdapter);
        // Pager items are zero-based and pages one-based, so page 5 is item 4.
        mViewPager.setCurrentItem(readerState.page - 1);

        if (readerState.outlines != null && readerState.outlines.isEmpty()) {
            pageManager.setOutlines(readerState.bookId, readerState.outlines);
        }

        // The overlay view has to exist before pageManager.init receives it as contentView.
        addLoadingView();
        pageManager.init(readerState.bookPath
                , readerState.contentPath
                , readerState.landscape
                , readerState.landscapeDisabled
                , contentView
                , readerState.bookId
                , readerState.textSize
                , readerState.lineHeight
                , readerState.font
                , readerState.flowLayout
                , lastPage
                , pagingFlag
                , w
                , h);

        if (!computeDone) {
            pageManager.setComputing(false);
        }
        pageReady = true;
    }

    private void addLoadingView() {
        contentView = new OverlayView(getApplicationContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentView.setVisibility(View.INVISIBLE);
        rootGroup.addView(contentView, params);
    }

    private void setupPageListener() {
        // One listener for the whole activity; only onPageSelected does work, and its branch
        // depends on pagingMode.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // In locked mode swiping is turned back on only when the last page is selected; on
                // other pages it stays off until onPageEvent unlocks it.
                if (pagingMode == 1) {
                    if (position == lastPage) {
                        mViewPager.setPagingEnabled(true);
                    } else {
                        mViewPager.setPagingEnabled(false);
                    }

                    // Without audio or video the page is simply recorded. With media a
                    // PageSyncEvent follows: type 2 when, in flow layout, the previous
                    // readerState.page was the one after maxPage (the check runs before the
                    // assignment), type 3 otherwise.
                    if (!pageManager.hasVideo() && !pageManager.hasAudio()) {
                        readerState.page = currentPage = position + 1;
                        return;
                    }

                    if (!readerState.flowLayout || readerState.page != readerState.maxPage + 1) {
                        readerState.page = currentPage = position + 1;
                        EventBus.getDefault().post(new PageSyncEvent(3, currentPage));
                    } else {
                        readerState.page = currentPage = position + 1;
                        EventBus.getDefault().post(new PageSyncEvent(2, currentPage));
                    }
                } else if (pagingMode == 2) {
                    if (!pageManager.hasVideo() && !pageManager.hasAudio()) {
                        int newPage = position + 1;

                        // For content pages the screen range comes from pageManager's PageInfo:
                        // going forward starts at its first screen, going back at its last.
                        // Example: start 3 and end 6 forward give startPage 3 (4 in landscape),
                        // pageSpan 1, pageSpanEnd 4; backward gives startPage 6, pageSpan 4,
                        // pageSpanEnd 4.
                        if (newPage <= lastPage) {
                            PageInfo pi = pageManager.getPageInfo(newPage);
                            if (pi != null) {
                                if (newPage > currentPage) {
                                    startPage = pi.getStart();
                                    pageSpan = 1;
                                    if (readerState.landscape) {
                                        startPage += 1;
                                    }
                                    pageSpanEnd = pi.getEnd() - pi.getStart() + 1;
                                } else {
                                    startPage = pi.getEnd();
                                    pageSpan = pi.getEnd() - pi.getStart() + 1;
                                    pageSpanEnd = pageSpan;
                                }
                            } else {
                                // Without a PageInfo the span end comes from the last PageEvent
                                // for that page, 0 if none was recorded; going back also places
                                // the screen at that end.
                                if (newPage <= currentPage) {
                                    pageSpanEnd = getPageEnd(newPage);
                                    pageSpan = pageSpanEnd;
                                } else {
                                    pageSpan = 1;
                                    pageSpanEnd = getPageEnd(newPage);
                                }
                            }
                        }

                        // In flow layout moving past lastPage reaches the trailing page, where the
                        // toolbar is hidden.
                        if (readerState.flowLayout) {
                            if (newPage > lastPage) {
                                hideToolbarControls();
                            }
                        }
                        readerState.page = currentPage = newPage;
                        // The readout is updated only once a page count exists; a pageSpan of 0
                        // means no screen position is known yet, so bookmark icon and progress are
                        // left alone.
                        if (computedPageCount > 0) {
                            updateToolbarPage(startPage, computedPageCount, newPage);
                        }

                        if (pageSpan > 0) {
                            updateBookmarkIcon(pageSpan, pageSpanEnd, newPage);
                            updateReadProgress(pageSpan, pageSpanEnd, newPage);
                        }
                    } else {
                        // Same media sync as in locked mode, keyed on the previous
                        // readerState.page.
                        if (!readerState.flowLayout || readerState.page != readerState.maxPage + 1) {
                            readerState.page = currentPage = position + 1;
                            EventBus.getDefault().post(new PageSyncEvent(3, currentPage));
                        } else {
                            readerState.page = currentPage = position + 1;
                            EventBus.getDefault().post(new PageSyncEvent(2, currentPage));
                        }
                    }
                }
            }
        });
    }

    private void initContentListener() {
        if (null == contentListener) {
            // Scroll reports from the content side go to onPageScrolled with page, scaled progress
            // and an alignment flag.
            contentListener = (page, progress, offset) -> onPageScrolled(page, progress, offset);
        }
    }

    private void initTocListener() {
        if (null == tocListener) {
            // Table-of-contents picks jump through jumpToNote.
            tocListener = noteAnchor -> jumpToNote(noteAnchor);
        }
    }

    private void initNoteListener() {
        if (null == noteListener) {
            // Note list picks jump through jumpToAnchor.
            noteListener = anchorInfo -> jumpToAnchor(anchorInfo);
        }
    }

    /*
     * @param pageNumber 页码
     * @param r 页码百分比
     * */
    private void onPageScrolled(int pageNumber, float r, int x) {
        // The ratio arrives scaled by 100000, so 40000 becomes progress 0.4; bookmark positions in
        // toggleBookmark use the same scale.
        float progress = r / 100000;
        readerState.pageProgress = progress;
        PageInfo pi = pageManager.findPageInfo(pageNumber, progress);
        // An unknown or invalid position falls back to the page's start (start 0). Otherwise an
        // odd start gets alignStart in landscape, or alignEnd when x is 1.
        if (pi == null || pi.isInvalid()) {
            pi = new PageInfo(pageNumber, 0);
        } else if (readerState.landscape && pi.getStart() % 2 == 1) {
            pi.alignStart();
        } else if (x == 1 && pi.getStart() % 2 == 1) {
            pi.alignEnd();
        }

        // Type 4 is also the turn type onSeekPage uses.
        showPage(4, pi);
    }

    /**
     * Turns without emitting and, if the menu fragment is open, closes the toolbar menu and
     * refreshes the fragment so its lists follow the new page.
     */
    private void showPage(int type, PageInfo pi) {
        turnToPage(type, pi, false);

        EpubMenuFragment menuFragment = (EpubMenuFragment) getSupportFragmentManager().findFragmentByTag("tag_frag_epub_menu");
        if (menuFragment != null) {
            if (toolbar != null) {
                toolbar.closeMenu();
            }
            menuFragment.refresh();
        }
    }

    /**
     * Runs on the io scheduler from searchChapter. A page outside 0..lastPage emits nothing, and 0
     * means start at the current page.
     */
    private void searchPages(int page, boolean backward, String text, boolean fullText, ObservableEmitter<SearchCompleteEvent> emitter) {
        ArrayList<SearchItem> list = new ArrayList<>();
        if (page < 0 || page > lastPage) {
            return;
        }

        if (page == 0) {
            page = currentPage;
        }

        // A forward search that gathers no more than 20 hits and has fullText set continues
        // backward from the page before; hits found so far stay in the same list and the event
        // then reports backward as true.
        if (!backward) {
            // search foreward
            if (!searchForward(list, page, text) && fullText) {
                searchBackward(list, page - 1, text);
                backward = true;
            }
        } else {
            // search backword
            searchBackward(list, page, text);
        }

        // One event carries the hit list, the fullText flag and the direction finally used.
        emitter.onNext(new SearchCompleteEvent(list, fullText, backward));
    }

    /**
     * Pages past lastPage are ignored; paging is locked and progress reset before turning with
     * type 5 and the note id as anchor.
     */
    private void jumpToAnchor(AnchorInfo anchor) {
        if (anchor.page <= lastPage) {
            lockPaging();
            PageInfo pi = new PageInfo(anchor.page, 0);
            pi.setAnchor(anchor.page, anchor.note.noteId);
            showPage(5, pi);
        }
    }

    /**
     * Type 5 with an anchor when the entry has a non-empty anchorId, else type 3 to the page
     * start.
     */
    private void jumpToNote(NoteAnchor naInfo) {
        if (naInfo.page <= lastPage) {
            lockPaging();
            PageInfo pi = new PageInfo(naInfo.page, 0);
            int type = 3;
            if (naInfo.anchorId != null && !naInfo.anchorId.isEmpty()) {
                pi.setAnchor(naInfo.page, naInfo.anchorId);
                type = 5;
            }
            showPage(type, pi);
        }
    }

    /**
     * Delivered on the main thread because searchChapter observes on it.
     */
    private static void postSearchResult(SearchCompleteEvent event) {
        EventBus.getDefault().post(event);
    }

    private static void ignoreError(Throwable error) {

    }

    // consume touches so they don't reach the views below
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Scans pageFrom through lastPage and returns true as soon as the list holds more than 20
     * hits, that is at 21, leaving later pages unsearched; false means the end was reached first.
     */
    private boolean searchForward(ArrayList<SearchItem> list, int pageFrom, String text) {
        for (int i = pageFrom; i <= lastPage; i++) {
            String content = pageManager.getPageText(i);
            String chapter = pageManager.getChapterTitle(i);
            NoteUtils.searchPage(list, i, chapter, content, text);
            if (list.size() > 20) { //found
                return true;
            }
        }
        return false;
    }

    private void hideToolbarControls() {
        if (toolbar != null) {
            toolbar.hideToolbar();
        }
    }

    //添加工具条
    private void addToolbarFragment() {
        // After recreation the fragment manager already holds the toolbar under its tag, so that
        // instance is reused instead of a second one being added.
        FragmentManager fm = getSupportFragmentManager();
        toolbar = (EPubToolbar) fm.findFragmentByTag("tag_frag_epubx_tool_bar");
        if (toolbar == null) {
            FragmentTransaction ft = fm.beginTransaction();
            toolbar = EPubToolbar.newInstance(readerState);
            ft.add(R.id.rl_epubx2_tool_bar_container, toolbar, "tag_frag_epubx_tool_bar");
            ft.show(toolbar).commit();
        }
    }

    /**
     * Needs the toolbar found or created by addToolbarFragment.
     */
    private void attachToolbarCallback() {
        toolbarCallback = new ToolbarActions();
        toolbar.setCallback(toolbarCallback);
    }

    /**
     * Back closes the innermost reader layer: an open toolbar is toggled away after its search and
     * menu are closed, else an open action mode is hidden through a HideActionModeEvent, else the
     * reader closes.
     */
    private void onBackAction() {
        if (readerState.toolbarShown) {
            if (readerState.searchShown) {
                toolbar.closeSearch();
            }
            if (toolbar != null) {
                toolbar.closeMenu();
            }

            showToolbarMenu();
        } else if (readerState.actionModeShown) {
            readerState.actionModeShown = false;
            EventBus.getDefault().post(new HideActionModeEvent(readerState.page, true));
        } else {
            closeReader();
        }
    }

    /**
     * Each call restarts a 240000 ms (four minute) timer: the screen stays on until it elapses,
     * then clearKeepScreenOn drops the flag; removing the old runnable first keeps only one timer
     * pending.
     */
    private void keepScreenOn() {
        if (hideScreenRunnable != null) handler.removeCallbacks(hideScreenRunnable);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideScreenRunnable = () -> clearKeepScreenOn();
        handler.postDelayed(hideScreenRunnable, 240000L);
    }

    private void setCacheDirectory() {
        SharedSettings.getInstance().setCacheDir(getCacheDir().getAbsolutePath());
    }

    private void cancelLoader() {
        if (progressTask != null) {
            progressTask.setListener(null);
            progressTask = null;
        }
    }

    /**
     * Changed notes are saved under the member id when logged in and also without it, stamped with
     * the time in seconds padded to ten digits (1234 becomes "0000001234"). Then pageManager tasks
     * are cancelled, reloadContent starts a layout task that cancelLoader detaches, media and
     * viewer are released and the activity finishes through super.onBackPressed.
     */
    private void closeReader() {
        sendCloseStatistic();

        if (readerState.notesChanged) {
            String now = String.format("%010d", System.currentTimeMillis() / 1000);
            if (AppConfig.isLoggedIn()) {
                NoteFileUtils.saveNotes(MyApplication.instance.member.id, readerState.bookId, readerState.notes, now);
            }
            NoteFileUtils.saveNotes(readerState.bookId, readerState.notes, now);
        }

        pageManager.cancelTasks();
        reloadContent();
        setCacheDirectory();
        cancelLoader();
        releaseMedia();
        releaseViewer();
        super.onBackPressed();
    }

    /**
     * readerState.progressShown keeps a single overlay; it swallows touches and takes the night or
     * day background.
     */
    private void showProgressOverlay() {
        if (!readerState.progressShown) {
            progressView = LayoutInflater.from(this)
                    .inflate(R.layout.dialog_epubx_progress, rootGroup, false);
            progressView.setOnTouchListener((v, e) -> consumeTouch(v, e));
            View bg = progressView.findViewById(R.id.bg_epubx_progress);
            bg.setBackground(readerState.night ? getResources().getDrawable(R.drawable.bg_corner_toast_night) : getResources().getDrawable(R.drawable.bg_corner_toast));
            rootGroup.addView(progressView);
            readerState.progressShown = true;
        }
    }


    @Override
    public int getComputedPageCount() {
        return computedPageCount;
    }

    @Override
    public boolean isComputeDone() {
        return computeDone;
    }

    //初始化pageManager
    @Override
    public void setPageManager(PageManager manager) {
        // The only place pageManager is assigned; initViews and most page code dereference it, so
        // it has to be set before onCreate reaches initViews.
        pageManager = manager;
    }

    @Override
    public PageManager getPageManager() {
        return pageManager;
    }

    @Override
    public void setBackgroundColor(int c) {
        rootGroup.setBackgroundColor(c);
    }

    /**
     * The map is created on first use.
     */
    public void putPageStart(int position, int pageStart) {
        if (pageStartMap == null) {
            pageStartMap = new HashMap<Integer, Integer>();
        }
        pageStartMap.put(position, pageStart);
    }

    /**
     * Returns the value putPageStart stored for the page, scanning every entry; 0 when the page or
     * the map is absent.
     */
    @Override
    public int getPageSpan(int page) {
        int result = 0;
        if (pageStartMap != null) {
            for (Map.Entry<Integer, Integer> entry : pageStartMap.entrySet()) {
                if (entry.getKey() == page) {
                    result = entry.getValue();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Writes only when the stored value differs; relies on pageStartMap having been created by
     * putPageStart, as updateLeftBookmarks does for each page.
     */
    public void putPageStartIfChanged(int position, int pageStart) {
        if (getPageSpan(position) != pageStart) {
            pageStartMap.put(position, pageStart);
        }
    }

    public void putPageTitle(int position, String title) {
        if (pageTitles == null) {
            pageTitles = new HashMap<Integer, String>();
        }
        pageTitles.put(position, title);
    }

    /**
     * Returns "" when no title was recorded; updateBookmarkState then builds a name from the
     * chapter title instead.
     */
    public String getPageTitle(int page) {
        String title = "";
        if (pageTitles != null) {
            for (Map.Entry<Integer, String> entry : pageTitles.entrySet()) {
                if (entry.getKey() == page) {
                    title = entry.getValue();
                    break;
                }
            }
        }
        return title;
    }

    public void putPageEnd(int position, int pageEnd) {
        if (pageEndMap == null) {
            pageEndMap = new HashMap<Integer, Integer>();
        }
        pageEndMap.put(position, pageEnd);
    }

    /**
     * Returns 0 when no PageEvent has reported the page's end.
     */
    public int getPageEnd(int page) {
        int c = 0;
        if (pageEndMap != null) {
            for (Map.Entry<Integer, Integer> entry : pageEndMap.entrySet()) {
                if (entry.getKey() == page) {
                    c = entry.getValue();
                    break;
                }
            }
        }
        return c;
    }

    /**
     * Resets every page 1..maxPage: -2 when the book has highlights, -1 for the current page when
     * its progress is nonzero, 0 otherwise. Example: no highlights, page 7 at progress 0.4 gives
     * page 7 the value -1 and every other page 0.
     */
    public void updateLeftBookmarks(int maxPage) {
        for (int i = 1; i <= maxPage; i++) {
            putPageStart(i, readerState.highlights.isEmpty() ? (i == readerState.page && readerState.pageProgress != 0f ? -1 : 0) : -2);
        }
    }

    /**
     * Asks pageManager for the page count with the given layout. A positive count is adjusted for
     * flow layout and ends the locked state; 0 or less zeroes the count and leaves the flags, and
     * callers then set pageManager computing. onComputeEvent is the other place the count is set.
     */
    public void onNoteComputed(int book, int textSize, float lineHeight, String font, boolean landscape, int lastPage) {
        int pagecount = pageManager.computePages(book, textSize, lineHeight, font, landscape, lastPage);
        if (pagecount > 0) {
            computedPageCount = pagecount;
            adjustComputedPageCount();
            computeDone = true;
            pageLocked = false;
        } else {
            computedPageCount = 0;
        }
    }

    /**
     * The maps are emptied but kept, so putPageStartIfChanged still finds pageStartMap afterwards.
     */
    public void clearPageMaps() {
        if (pageTitles != null && !pageTitles.isEmpty()) {
            pageTitles.clear();
        }
        if (pageStartMap != null && !pageStartMap.isEmpty()) {
            pageStartMap.clear();
        }
        if (pageEndMap != null && !pageEndMap.isEmpty()) {
            pageEndMap.clear();
        }
    }

    /**
     * Used before programmatic jumps: swipes stop and progress is reset so the target opens at its
     * start; onPageEvent or the pager listener turns paging back on.
     */
    public void lockPaging() {
        pagingMode = 1;
        mViewPager.setPagingEnabled(false);
        readerState.pageProgress = 0.0f;
    }

    /**
     * Called from onDestroy: drops references and resets counters. pageManager.release runs only
     * when pageReady is still set.
     */
    public void releaseResources() {

        clearPageMaps();

        pageTitles = null;
        pageStartMap = null;
        pageEndMap = null;
        pagingFlag = false;
        themeColor = "blue";
        pageLocked = false;
        computeDone = false;
        startPage = 0;
        computedPageCount = 0;
        pageSpan = 0;
        pageSpanEnd = 0;
        currentPage = 0;
        lastPage = 0;
        bookmarkPending = false;
        bookmarkState = 0;

        if (toolbarCallback != null) {
            toolbarCallback = null;
        }
        if (toolbar != null) {
            toolbar = null;
        }
        if (contentListener != null) {
            contentListener = null;
        }
        if (tocListener != null) {
            tocListener = null;
        }

        if (noteCache != null) {
            noteCache.clear();
            noteCache = null;
        }

        if (mViewPager != null) {
            mViewPager.removeAllViews();
            mViewPager = null;
        }
        if (mLeftBookmark != null) {
            mLeftBookmark = null;
        }
        if (pageReady) {
            pageManager.release();
        }
    }


    /**
     * Flow layout adds end pages past the computed ones: 2 in landscape, 1 in portrait, so 100
     * becomes 102 or 101.
     */
    public void adjustComputedPageCount() {
        if (readerState.flowLayout) {
            computedPageCount = readerState.landscape ? computedPageCount + 2 : computedPageCount + 1;
        }
    }

    public void hideProgressOverlay() {
        if (readerState.progressShown && progressView != null) {
            rootGroup.removeView(progressView);
            readerState.progressShown = false;
        }
    }

    /**
     * Moves the pager to the page and posts a PageChangedEvent. With highlights present the page's
     * start marker becomes -2, else the PageInfo start, written only when it differs; during a
     * locked jump pendingPageSwitch is set.
     */
    @Override
    public void turnToPage(int turnType, PageInfo pageInfo, boolean emit) {
        int page = pageInfo.getPage();
        int curPageStart = pageInfo.getStart();
        String title = pageInfo.getTitle();
        turnMode = turnType;
        if (pagingMode == 1) {
            pendingPageSwitch = true;
        }

        if (!readerState.highlights.isEmpty()) {
            putPageStartIfChanged(page, -2);
        } else {
            putPageStartIfChanged(page, curPageStart);
        }

        mViewPager.setCurrentItem(page - 1);
        EventBus.getDefault().post(new PageChangedEvent(page, curPageStart, title, computedPageCount, turnType, true, emit));
    }

    /**
     * 切换字体
     *
     * @param font
     */
    public void applyFontChange(String font) {
        // The readout is locked and running layout work cancelled before the font changes. When
        // recomputing yields no count, pageManager is set computing; the maps are cleared, markers
        // rebuilt, and bookmarkPending makes the next toggleBookmark add a marker at the new
        // position.
        computeDone = false;
        pageLocked = true;
        // The toolbar is touched only while the activity is not destroyed.
        if (!isDestroyed()) {
            toolbar.showComputing();
            toolbar.clearPageInfo();
        }
        pageManager.cancelTasks();
        readerState.font = font;
        MessageHelper.saveFont(font);
        pageManager.setFont(font);
        onNoteComputed(readerState.bookId, readerState.textSize, readerState.lineHeight, readerState.font, readerState.landscape, lastPage);
        if (computedPageCount > 0) {
            showToolbarPage(computedPageCount);
        } else {
            pageManager.setComputing(true);
        }
        clearPageMaps();

        updateLeftBookmarks(lastPage);
        bookmarkPending = true;
        // Posted with type 5 together with the current page and the new font.
        EventBus.getDefault().post(new ActivityEvent(currentPage, font, 5));
    }

    @Override
    public void setLeftBookmarkVisible(boolean visible) {
        mLeftBookmark.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onToolbarDismiss() {
        if (toolbar != null) {
            toolbar.dismiss();
            restoreToolbar();
        }
    }

    /**
     * Toggles the toolbar and restarts the keep-screen-on timer.
     */
    @Override
    public void showToolbarMenu() {
        if (toolbar != null) {
            toolbar.toggle();
        }
        keepScreenOn();
    }

    @Override
    public void onNoteSelectStart() {
        toolbar.hideForSelection();
        keepScreenOn();
    }

    /**
     * Goes through the callback, which drops updates for any page other than currentPage.
     */
    public void updateToolbarPage(int start, int computedPageCount, int currentPage) {
        toolbarCallback.updatePageInfo(start, computedPageCount, currentPage);
    }

    private void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * A fragment already present is shown again; otherwise a new one is added on the back stack,
     * so back or onDismiss pops it.
     */
    public void showAltFragment(AltData altData) {
        ShowAltFragment fragment = (ShowAltFragment) getSupportFragmentManager().findFragmentByTag("FRAG_EPUBX_ALT");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (fragment == null) {
            fragment = ShowAltFragment.newInstance(altData);
            ft.add(R.id.container_alt, fragment, "FRAG_EPUBX_ALT");
            ft.addToBackStack((String) null);
        } else {
            ft.show(fragment);
        }

        ft.commit();
    }

    @Override
    public void onDismiss() {
        // Pops only while the alt fragment exists; onCreate calls this to clear one restored with
        // the activity.
        if (getSupportFragmentManager().findFragmentByTag("FRAG_EPUBX_ALT") != null) {
            getSupportFragmentManager().popBackStack();
            restoreToolbar();
        }
    }

    /**
     * 显示备注修改 Fragment
     */
    public void showEditNoteFragment(int chapterIndex, int noteSeq, String noteId, int startAnchor, int endAnchor, String style, String selectedText, String noteText, boolean isAdd, boolean isLand) {
        // Same pattern as showAltFragment: reuse and show, or add on the back stack so
        // closeEditNoteFragment can pop it.
        EditNoteFragment fragment = (EditNoteFragment) getSupportFragmentManager().findFragmentByTag("FRAG_EPUBX_EDIT_NOTE");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (fragment == null) {
            fragment = EditNoteFragment.newInstance(chapterIndex, noteSeq, noteId, startAnchor, endAnchor, style, selectedText, noteText, isAdd, isLand);
            ft.add(R.id.container_note, fragment, "FRAG_EPUBX_EDIT_NOTE");
            ft.addToBackStack((String) null);
        } else {
            ft.show(fragment);
        }

        ft.commit();
    }

    /**
     * 关闭备注 Fragment
     */
    public void closeEditNoteFragment() {
        // popBackStack removes the newest back-stack entry, which is the edit fragment only if
        // nothing was pushed after it.
        if (getSupportFragmentManager().findFragmentByTag("FRAG_EPUBX_EDIT_NOTE") != null) {
            getSupportFragmentManager().popBackStack();
        }
    }

    public void showShareNoteFragment(String noteTitle, String noteContent) {
        ShareNoteFragment fragment = (ShareNoteFragment) getSupportFragmentManager().findFragmentByTag("FRAG_EPUBX_NOTE_SHARE");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (fragment == null) {
            fragment = ShareNoteFragment.newInstance(noteTitle, noteContent);
            ft.add(R.id.container_note_share, fragment, "FRAG_EPUBX_NOTE_SHARE");
            ft.addToBackStack((String) null);
        } else {
            ft.show(fragment);
        }

        ft.commit();
    }

    /**
     * 关闭分享 Fragment
     */
    public void closeShareNoteFragment() {
        if (getSupportFragmentManager().findFragmentByTag("FRAG_EPUBX_NOTE_SHARE") != null) {
            getSupportFragmentManager().popBackStack();
        }
    }

    public void closeNotePopupMenu() {
        if (getSupportFragmentManager().findFragmentByTag("FRAG_EPUBX_NOTE_POPUP_MENU") != null) {
            getSupportFragmentManager().popBackStack();
        }
    }

    /** The selection's menu: its copy, highlight and note items go to the page as the selection menu's items do. */
    @Override
    public void showNotePopupMenu(float top, float left) {
        // Returns early when the menu is already open. executePendingTransactions adds the
        // fragment at once, before its tvCopy, tvLine and tvNote views are read; each click closes
        // the menu and posts the item id with the current page.
        if (getSupportFragmentManager().findFragmentByTag("FRAG_EPUBX_NOTE_POPUP_MENU") != null) {
            return;
        }
        NotePopupMenuFragment fragment = new NotePopupMenuFragment();
        Bundle args = new Bundle();
        args.putFloat("top", top);
        args.putFloat("left", left);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.container_note_popup, fragment, "FRAG_EPUBX_NOTE_POPUP_MENU").addToBackStack(null).commit();
        getSupportFragmentManager().executePendingTransactions();
        int[] items = {R.id.menu_note_copy, R.id.menu_note_line, R.id.menu_note_note};
        View[] views = {fragment.tvCopy, fragment.tvLine, fragment.tvNote};
        for (int i = 0; i < items.length; i++) {
            final int itemId = items[i];
            views[i].setOnClickListener(v -> {
                closeNotePopupMenu();
                EventBus.getDefault().post(new MenuItemEvent(readerState.page, itemId));
            });
        }
    }

    @Override
    public void showNoteDialogue(int chapter, String noteId, int position) {
        NoteDialogueFragment.newInstance(chapter, noteId, position).show(getSupportFragmentManager(), NoteNavigator.TAG);
    }

    /**
     * Flow layout only: used to reach the trailing page past the content. It hides the toolbar and
     * left bookmark, moves the pager to item page-1 and posts a PageChangedEvent for page-1 with
     * its end from pageManager, falling back to the recorded end. Example: lastPage 100 is called
     * with 101 and shows item 100.
     */
    @Override
    public void onPageSelected(int page) {
        if (readerState.flowLayout) {
            hideToolbarControls();
            if (mLeftBookmark.getVisibility() == View.VISIBLE) {
                mLeftBookmark.setVisibility(View.INVISIBLE);
            }
            mViewPager.setCurrentItem(page - 1);
            if (pagingMode == 1) {
                pendingPageSwitch = true;
            }
            int pageEnd = pageManager.getPageEnd(page - 1);

            if (pageEnd == 0) {
                pageEnd = getPageEnd(page);
            }

            EventBus.getDefault().post(new PageChangedEvent(page - 1, pageEnd, "", computedPageCount, 2, false, false));
        }

    }

    /**
     * Acts only on EPUB results. For local content the outlines are stored; type 2 books and
     * personal type 3 books reload, non-personal type 3 books only refresh toolbar and state,
     * other types stop. Remote content reloads only for the same book id when personal.
     */
    @Override
    public void onContentLoaded(Book book, Object remoteContents, int mediaType, boolean isLocal, HashMap<Integer, Boolean> videoMaps, HashMap<String, QuestionAnswerInfo> questionMaps) {
        dismissLoading();
        if (book != null && BookTypes.isEpub(mediaType)) {
            pageReady = false;
            readerState.book = book;
            if (isLocal) {
                if (remoteContents != null) {
                    readerState.outlines = (ArrayList) remoteContents;
                }
                if (readerState.book.type != 2) {
                    if (readerState.book.type != 3) {
                        return;
                    }
                    if (!readerState.book.personal) {
                        refreshToolbar();
                        updateReaderState(readerState);
                        return;
                    }
                }
            } else if (book.id != readerState.bookId || !book.personal) {
                return;
            }
            reloadContent();
        }
    }

    /**
     * Only for the current page: progress = (5·start − 2) / (5·total), the same in both
     * orientations. Example: start 2, total 4 gives 8/20 = 0.4; start 1 gives 0.15. Non-positive
     * results become 0, and total ≤ 0 leaves progress unchanged.
     */
    public void updateReadProgress(int start, int total, int page) {
        if (currentPage == page) {
            float prg;
            if (readerState.landscape) {
                if (total <= 0) {
                    return;
                }
                prg = (float) (start * 5 - 2) / (total * 5);
                if (!(prg > 0)) {
                    prg = 0;
                }
            } else {
                if (total <= 0) {
                    return;
                }
                prg = (float) (start * 5 - 2) / (total * 5);
                if (!(prg > 0)) {
                    prg = 0;
                }
            }
            readerState.pageProgress = prg;
        }
    }

    /**
     * The note layer slot is refreshed before toggleBookmark reads or marks it.
     */
    public void updateBookmarkIcon(int start, int total, int page) {
        updateNoteLayer();
        boolean setMark = toggleBookmark(start, total, page);
        toolbar.setBookmarkChecked(setMark);
    }

    /**
     * Bookmark positions use the progress formula scaled by 100000. Example: start 2, total 4 give
     * curBase 40000, nextPageBase 65000 and prevPageBase 15000. Entries are checked newest first.
     */
    private boolean toggleBookmark(int start, int total, int page) {
        float pageSpanTemp = total * 5;
        int curBase = (int) ((start * 5 - 2) / pageSpanTemp * 100000);
        int nextPageBase = (int) (((start + 1) * 5 - 2) / pageSpanTemp * 100000);
        int prevPageBase = (int) (((start - 1) * 5 - 2) / pageSpanTemp * 100000);
        boolean setMark = false;
        boolean nearbyMark = false;
        for (int i = readerState.bookmarks.size() - 1; i >= 0; i--) {
            BookmarkEntry bm = readerState.bookmarks.get(i);
            if (bm.page == page && bm.position == curBase) {
                setMark = true;
                break;
            }
            // An entry in [curBase, nextPageBase) counts only in portrait; otherwise one in
            // [prevPageBase, curBase) counts only in landscape; temporary "epubx_book_mark"
            // entries never count as nearby.
            boolean inRange = bm.page == page && bm.position >= curBase && bm.position < nextPageBase
                    ? !readerState.landscape && !bm.type.equals("epubx_book_mark")
                    : bm.page == page && bm.position >= prevPageBase && bm.position < curBase
                    && readerState.landscape && !bm.type.equals("epubx_book_mark");
            if (inRange) {
                nearbyMark = true;
                break;
            }
        }

        // No exact match, no pending re-mark and no nearby entry means unmarked, with both flags
        // cleared. An exact match with no flags only sets bookmarked. After a restore or font
        // change, or with a nearby entry, a temporary marker is added at curBase when none
        // matched; either way the icon is marked.
        if (!setMark && !(readerState.bookmarked && stateRestored) && !(readerState.bookmarked && bookmarkPending) && !nearbyMark) {   //Unmark
            readerState.bookmarked = false;
            stateRestored = false;
            bookmarkPending = false;
            toolbarCallback.setBookmarkFlag(false);
        } else {
            if (!stateRestored && !bookmarkPending && !nearbyMark) {
                readerState.bookmarked = true;
            } else {
                if (!setMark) {//add to end
                    BookmarkEntry newBookmark = new BookmarkEntry(page, curBase, "epubx_book_mark"
                            , readerState.landscape ? 1 : 0, 0);
                    readerState.bookmarks.add(newBookmark);
                    readerState.bookmarked = false;
                    setMark = true;
                }
                stateRestored = false;
                bookmarkPending = false;
            }
            toolbarCallback.setBookmarkFlag(true);
        }
        return setMark;
    }

    /**
     * From 0 the first call attaches slot 1; each later call finds 1, removes it and attaches slot
     * 1 again, so the value stays 1.
     */
    public void updateNoteLayer() {
        if (bookmarkState == 1) {
            noteCache.remove(bookmarkState);
            bookmarkState--;
        }
        ++bookmarkState;
        noteCache.attach(bookmarkState, this);
    }

    @Override
    protected void reloadBook() {
        // The load is registered with the task manager alongside its start.
        loadTask = new BookLoadTask(this, readerState.bookId, readerState.book.identifier, true);
        loadTask.executeOnExecutor(MyApplication.instance.executorService, new Void[0]);
        getTaskManager().add(loadTask);
    }

    @Override
    protected void onDownloadFinished(int id, int type) {
        // && binds tighter than ||, so the inViewer check applies only to the related-book branch;
        // a finished download of the open book always reloads.
        if (type == 1 && readerState.book != null && readerState.book.id == id
                || type == 2 && readerState.relatedBook != null && readerState.relatedBook.id == id
                && MyApplication.instance.inViewer) {
            loadTask = new BookLoadTask(this, readerState.bookId, readerState.book.identifier, false);
            loadTask.executeOnExecutor(MyApplication.instance.executorService, new Void[0]);
            getTaskManager().add(loadTask);
        }
    }

    /**
     * Flow layout takes the page count from the state, otherwise from pageManager; both maxPage
     * and lastPage get it.
     */
    public void updateMaxPage() {
        if (readerState.flowLayout) {
            readerState.maxPage = lastPage = readerState.pageCount;
        } else {
            readerState.maxPage = lastPage = pageManager.getPageCount();
        }
    }

    /**
     * Scans down to page 1, stopping once more than 20 hits are held, then sorts the list, which
     * also orders hits left by a forward pass.
     */
    private void searchBackward(ArrayList<SearchItem> list, int pageFrom, String text) {

        for (int i = pageFrom; i >= 1; i--) {
            String content = pageManager.getPageText(i);
            String chapter = pageManager.getChapterTitle(i);
            NoteUtils.searchPage(list, i, chapter, content, text);
            if (list.size() > 20) { //found
                break;
            }
        }
        Collections.sort(list);
    }

    /**
     * Ignored while a relayout runs. The seek bar maximum is total − 2 in landscape and total − 1
     * in portrait, so 102 pages give 100 in landscape.
     */
    private void showToolbarPage(int total) {
        if (!computeDone || pageLocked) {
            return;
        }

        if (readerState.landscape) {
            toolbar.setSeekRange(total - 2, 0);
        } else {
            toolbar.setSeekRange(total - 1, 0);
        }
    }

    @Override
    public void restoreToolbar() {
        if (toolbar != null) {
            toolbar.restorePanels();
        }
    }

    @Override
    public int[] getToolbarLocation() {
        // null when there is no toolbar.
        if (toolbar != null) {
            return toolbar.getLocation();
        }
        return null;
    }

    @Override
    public void exitReader() {
        // Records the closed book on the application object before closing.
        MyApplication.instance.closedBookId = readerState.bookId;
        MyApplication.instance.bookClosed = true;
        closeReader();
    }

    /**
     * Sent with true only on a fresh create; sendCloseStatistic sends false from closeReader.
     */
    private void sendOpenStatistic() {
        BookStatisticHelper.sendReadStatistic(true
                , readerState.book.id
                , readerState.book.companyId
                , readerState.page
                , readerState.studyId
                , readerState.book.personal);
    }

    private void sendCloseStatistic() {
        BookStatisticHelper.sendReadStatistic(false
                , readerState.book.id
                , readerState.book.companyId
                , readerState.page
                , readerState.studyId
                , readerState.book.personal);
    }

    /**
     * Receives toolbar actions; the activity also calls its private updatePageInfo and
     * setBookmarkFlag, so it shares the outer page state.
     */
    public class ToolbarActions implements EPubToolbar.Callback {

        /**
         * Type 1 toggles night mode and passes the colour on; other types store themeColor, force
         * day mode and post "#000000" with type 2. name must be a colour string Color.parseColor
         * accepts, such as "#RRGGBB".
         */
        @Override
        public void onThemeChanged(String name, int type) {
            if (type == 1) {
                readerState.night = !readerState.night;
                setBackgroundColor(Color.parseColor(name));
                EventBus.getDefault().post(new ActivityEvent(name, readerState.night, type));
            } else {
                themeColor = name;
                readerState.night = false;
                setBackgroundColor(Color.parseColor(name));
                EventBus.getDefault().post(new ActivityEvent("#000000", readerState.night, 2));
            }
        }

        @Override
        public void onMediaControlButtonClicked(View view) {
        }

        @Override
        public void onClose() {
            EPubXActivity.this.closeReader();
        }

        @Override
        public void onLineHeightChanged(float lineHeight) {
            // Local files keep their layout; otherwise this runs the same recompute sequence as
            // applyFontChange without bookmarkPending and posts type 4.
            if (EPubXActivity.this.pageManager.isLocalFile()) {
                return;
            }
            computeDone = false;
            pageLocked = true;

            if (!EPubXActivity.this.isDestroyed()) {
                toolbar.showComputing();
                toolbar.clearPageInfo();
            }

            pageManager.cancelTasks();
            readerState.lineHeight = lineHeight;
            pageManager.setLineHeight(readerState.textSize, lineHeight);
            onNoteComputed(readerState.bookId, readerState.textSize, readerState.lineHeight, readerState.font, readerState.landscape, lastPage);
            if (computedPageCount > 0) {
                showToolbarPage(computedPageCount);
            } else {
                pageManager.setComputing(true);
            }

            clearPageMaps();

            updateLeftBookmarks(lastPage);
            EventBus.getDefault().post(new ActivityEvent(currentPage, lineHeight, 4));
        }

        //字号
        @Override
        public void onFontSizeChanged(int fontSize) {
            if (EPubXActivity.this.pageManager.isLocalFile()) {
                return;
            }
            computeDone = false;
            pageLocked = true;

            if (!EPubXActivity.this.isDestroyed()) {
                toolbar.showComputing();
                toolbar.clearPageInfo();
            }

            pageManager.cancelTasks();
            // The size arrives in dp and is stored in pixels, matching the conversion in
            // restoreState.
            fontSize = UnitConverter.dpToPx(EPubXActivity.this, fontSize);
            readerState.textSize = fontSize;
            pageManager.setTextSize(fontSize, readerState.lineHeight);
            onNoteComputed(readerState.bookId, readerState.textSize, readerState.lineHeight, readerState.font, readerState.landscape, lastPage);

            if (computedPageCount > 0) {
                showToolbarPage(computedPageCount);
            } else {
                pageManager.setComputing(true);
            }

            clearPageMaps();

            updateLeftBookmarks(lastPage);
            EventBus.getDefault().post(new ActivityEvent(currentPage, fontSize, 3));
        }

        @Override
        public void onBookmarkClicked() {
            // Uses the current screen's span to add or remove the bookmark.
            updateBookmarkState(pageSpan, pageSpanEnd, currentPage);
        }

        @Override
        public void onPreviousChapter() {
            // One page back with a locked turn; from page 1 currentPage ends at 1 and no turn
            // happens.
            if (--currentPage < 1) {
                currentPage = 1;
            } else {
                lockPaging();
                PageInfo pi = new PageInfo(currentPage, 0);
                turnToPage(3, pi, false);
            }
        }

        @Override
        public void onSeekPage(int pageStart) {
            // The seek value is zero-based: 1 is added in portrait, 2 in landscape, and in flow
            // landscape an odd result moves to the next even page. Example: landscape seek 3 gives
            // 5, then 6. Reaching computedPageCount goes to the trailing page.
            if (!computeDone || pageLocked) {
                return;
            }
            pageStart += readerState.landscape ? 2 : 1;
            PageInfo pi;
            if (readerState.flowLayout) {
                if (readerState.landscape) {
                    if (pageStart % 2 == 1) {
                        pageStart++;
                    }
                }
                if (pageStart == computedPageCount) { // goto the end page
                    EPubXActivity.this.onPageSelected(lastPage + 1);
                    return;
                }
                pi = pageManager.findPage(pageStart);
                if (readerState.landscape && pi.getStart() % 2 == 1) {
                    pi.alignStart();
                }
            } else {
                pi = pageManager.findPage(pageStart);
                if (readerState.landscape && pi.getStart() % 2 == 1) {
                    pi.alignStart();
                }
            }
            turnToPage(4, pi, false);
        }

        @Override
        public void onNextChapter() {
            // Past lastPage, flow layout goes to the trailing page and currentPage is set back to
            // lastPage; otherwise the page stays.
            if (++currentPage > lastPage) {
                if (readerState.flowLayout) {
                    EPubXActivity.this.onPageSelected(currentPage);
                    currentPage = lastPage;
                } else {
                    currentPage--;
                }
            } else {
                lockPaging();
                PageInfo pi = new PageInfo(currentPage, 0);
                turnToPage(3, pi, false);
            }
        }

        /**
         * 更改状态
         */
        private void setBookmarkFlag(boolean marked) {
            // Marks the slot that updateNoteLayer attaches.
            noteCache.setMarked(bookmarkState, marked);
        }

        private void updateBookmarkState(int pageSpan, int pageSpanEnd, int cp) {

            // Same position maths as toggleBookmark, from the screen span and the page cp.
            float ofs = (float) (pageSpanEnd * 5);
            int curBase = (int) ((float) (pageSpan * 5 - 2) / ofs * 100000);
            int nextPageBase = (int) ((float) ((pageSpan + 1) * 5 - 2) / ofs * 100000);
            int prevPageBase = (int) ((float) ((pageSpan - 1) * 5 - 2) / ofs * 100000);
            boolean bmRemoved = false;
            boolean delMark = false;
            int removedBase = 0;
            for (int i = readerState.bookmarks.size() - 1; i >= 0; i--) {
                BookmarkEntry entry = readerState.bookmarks.get(i);

                // An exact match is removed. If it was a temporary marker, scanning goes on to
                // find the real bookmark nearby; any other type ends the search as a deletion.
                if (entry.page == cp && entry.position == curBase) {
                    readerState.bookmarks.remove(entry);
                    if (entry.type.equals("epubx_book_mark")) {
                        bmRemoved = true;
                        continue;
                    }
                    delMark = true;
                    break;
                }
                // After a marker is removed, an entry in [prevPageBase, nextPageBase) on the page
                // is removed as the real bookmark and its position kept for the removal record. If
                // none is found, the click falls through to adding a new bookmark in the marker's
                // place.
                if (bmRemoved && (entry.page == cp && entry.position >= curBase && entry.position < nextPageBase
                        || entry.page == cp && entry.position >= prevPageBase && entry.position < curBase)) {
                    removedBase = entry.position;
                    readerState.bookmarks.remove(entry);
                    delMark = true;
                    break;
                }
            }

            // Removal is persisted with page, span and removedBase, which stays 0 for an exact
            // match.
            if (delMark) {
                readerState.bookmarked = false;
                setBookmarkFlag(false);
                toolbar.setBookmarkChecked(false);
                BookmarkRemoval removal = new BookmarkRemoval();
                removal.set(cp, pageSpan, pageSpanEnd, removedBase);
                SharedSettings.getInstance().removeBookmark(removal, readerState.bookId, readerState.bookKey);
            } else {
                readerState.bookmarked = true;
                setBookmarkFlag(true);
                toolbar.setBookmarkChecked(true);
                // New bookmarks have an empty type and a timestamp in seconds; their name is the
                // page title, or the chapter title, two tabs and the current time.
                BookmarkEntry newBookmark = new BookmarkEntry(cp, curBase, ""
                        , readerState.landscape ? 1 : 0, (int) (System.currentTimeMillis() / 1000));

                readerState.bookmarks.add(newBookmark);
                String name = getPageTitle(cp);
                if (name.isEmpty()) {
                    name = pageManager.getChapterTitle(currentPage) + "\t\t" + NoteUtils.currentTime();
                }
                SharedSettings.getInstance().addBookmark(readerState.bookmarks, readerState.bookmarks.size() - 1, name, readerState.bookId, readerState.bookKey);
            }
        }

        /**
         * Updates for pages other than currentPage are ignored, and a locked readout is cleared.
         * The start is raised to 1 when below 1 in portrait or below 2 in landscape; the seek
         * progress is start − 1 or start − 2, matching showToolbarPage. Example: portrait start 0
         * becomes 1 with seek 0.
         */
        private void updatePageInfo(int start, int pageCount, int page) {
            if (currentPage != page) {
                return;
            }

            if (!computeDone || pageLocked) {
                toolbar.clearPageInfo();
                return;
            }

            if (readerState.landscape ? start < 2 : start < 1) {
                start = 1;
            }

            toolbar.setPageInfo(start, pageCount);
            if (readerState.landscape) {
                toolbar.setSeekProgress(start - 2);
            } else {
                toolbar.setSeekProgress(start - 1);
            }
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {

        if (!actionModeHandled) {
            // Below API 23 the selection menu is replaced by note_menu, whose items post their id
            // with the current page and finish the mode. When actionModeHandled is set the
            // system-built menu is left as is.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && actionMode == null) {
                actionMode = mode;
                MenuInflater menuInflater = mode.getMenuInflater();
                Menu menu = mode.getMenu();
                menu.clear();
                menuInflater.inflate(R.menu.note_menu, menu);
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();
                            EventBus.getDefault().post(new MenuItemEvent(readerState.page, itemId));
                            if (actionMode != null) {
                                actionMode.finish();
                            }
                            return true;
                        }
                    });
                }
            }
            actionModeHandled = false;
        }
        super.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        actionMode = null;
        actionModeHandled = false;
        super.onActionModeFinished(mode);
    }

    @Override
    public void searchChapter(int page, String text, boolean fullText, boolean backward) {
        // Searches on the io scheduler and posts the result on the main thread; errors produce no
        // event.
        disposables.add(Observable.create((ObservableOnSubscribe<SearchCompleteEvent>) emitter -> searchPages(page, backward, text, fullText, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pr -> postSearchResult(pr), thr -> ignoreError(thr)));
    }

    @Override
    public ContentListener getContentListener() {
        return contentListener;
    }

    @Override
    public TocListener getTocListener() {
        return tocListener;
    }

    /**
     * 备注相关监听
     */
    @Override
    public NoteListener getNoteListener() {
        return noteListener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the toolbar instead of the default menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showToolbarMenu();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * When no page is on the back stack the reader's own back handling runs. Any other value is handled by the
     * default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            onBackAction();
        } else {
            super.onBackPressed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageEvent(PageEvent event) {
        // Title and span end are recorded for every event, whatever page is current.
        int page = event.getPage();
        String title = event.getTitle();

        if (title != null && !title.isEmpty()) {
            putPageTitle(page, title);
        }
        putPageEnd(page, event.getPageSpanEnd());
        if (computedPageCount > 0) {
            // Once a count exists, only events for the current page pass, plus one for lastPage
            // while on the trailing page; others just unlock paging.
            if (currentPage != page && (currentPage <= lastPage || page != lastPage)) {
                pagingMode = 2;
                mViewPager.setPagingEnabled(true);
                return;
            }

            int update = 1;
            // From the trailing page the current page snaps back to lastPage; the bookmark icon is
            // not refreshed then, but progress is.
            if (currentPage > lastPage) {
                readerState.page = currentPage = page;
                update = 0;
            }

            startPage = event.getStartPage();
            pageSpan = event.getPageSpan();
            pageSpanEnd = event.getPageSpanEnd();
            updateToolbarPage(startPage, computedPageCount, page);
            if (pageSpan > 0) {
                if (update != 0) {
                    updateBookmarkIcon(pageSpan, pageSpanEnd, currentPage);
                }
                updateReadProgress(pageSpan, pageSpanEnd, currentPage);
            }
        } else {
            // Before a count exists only the current page's span is taken.
            if (currentPage == page) {
                pageSpan = event.getPageSpan();
                pageSpanEnd = event.getPageSpanEnd();
                if (pageSpan > 0) {
                    updateBookmarkIcon(pageSpan, pageSpanEnd, currentPage);
                    updateReadProgress(pageSpan, pageSpanEnd, currentPage);
                }
            }
        }
        // Any processed event ends locked mode.
        pagingMode = 2;
        mViewPager.setPagingEnabled(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHideToolBarEvent(HideToolBarEvent event) {
        if (event.isHide()) {
            hideToolbarControls();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCopyNoteEvent(CopyNoteEvent event) {
        if (readerState.toolbarShown) {
            hideToolbarControls();
        }
        // The text is placed on the clipboard as plain text labelled "text", then a toast is
        // shown.
        ClipData clip = ClipData.newPlainText("text", event.getText());
        ClipboardManager manager = (ClipboardManager) MyApplication.instance.getSystemService(CLIPBOARD_SERVICE);
        assert manager != null;
        manager.setPrimaryClip(clip);
        showToast(R.string.sts_19035);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareNoteEvent(ShareNoteEvent event) {
        if (readerState.toolbarShown) {
            hideToolbarControls();
        }
        showShareNoteFragment(event.getTitle(), event.getContent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareNoteInFriendEvent(ShareFriendEvent event) {
        event.getContent();
        event.getTarget();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareNoteInLifeEvent(NoteMenuHideEvent event) {
        closeNotePopupMenu();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareNoteInLifeEvent(ShareLifeDataEvent event) {
        event.getId();
        event.getContent();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJumpNoteEvent(JumpNoteEvent event) {
        // Same jump as jumpToAnchor, followed by dismissing the note navigator dialog.
        int page = event.getPage();
        if (page <= lastPage) {
            lockPaging();
            PageInfo pi = new PageInfo(page, 0);
            pi.setAnchor(page, event.getNoteId());
            showPage(5, pi);
            NoteNavigator.dismiss(getSupportFragmentManager());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCancelEditNoteEvent(CancelEditNoteEvent event) {
        closeEditNoteFragment();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCancelShareNoteEvent(CancelShareNoteEvent event) {
        closeShareNoteFragment();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowEditNoteEvent(ShowEditNoteEvent event) {
        if (readerState.toolbarShown) {
            hideToolbarControls();
        }
        // A sequence other than -1 marks a new note. With -1 the stored note supplies seq,
        // offsets, selection and style; its note text is loaded in both cases.
        if (event.isShow()) {//创建或编辑note
            int chapter = event.getChapter();
            int noteSeq = event.getSeq();
            String noteId = event.getNoteId();
            String selectedText = event.getSelectedText();
            String style = event.getStyle();
            String noteText = "";
            int start = event.getStart();
            int end = event.getEnd();
            boolean isAdd = noteSeq != -1;
            for (int i = 0; i < readerState.notes.size(); i++) {
                NoteChapter curChapter = readerState.notes.get(i);
                if (curChapter.chapter == chapter) {
                    for (int count = 0; count < curChapter.items.size(); count++) {
                        NoteItem curNote = curChapter.items.get(count);
                        if (curNote.noteId.equals(noteId)) {
                            noteText = curNote.noteText;
                            if (noteSeq == -1) {
                                noteSeq = curNote.seq;
                                start = curNote.startOffset;
                                end = curNote.endOffset;
                                selectedText = curNote.selectedText;
                                style = curNote.style;
                            }
                            break;
                        }
                    }
                }
            }
            showEditNoteFragment(chapter, noteSeq, noteId, start, end, style, selectedText, noteText, isAdd, readerState.landscape);
        } else {
            closeEditNoteFragment();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwitchMenuItemEvent(SwitchMenuEvent event) {
        if (readerState.toolbarShown) {
            hideToolbarControls();
        }
        actionModeHandled = true;
        event.getHandler().onMenuItemSwitched(event.getItemId(), event.getPage(), event.getStart(), event.getEnd(), event.getText());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFinishNoteEvent(FinishNoteEvent event) {
        String selectedText = event.getSelectedText();
        String noteText = event.getNoteText();
        int book = readerState.bookId;
        int noteSeq = event.getSeq();
        int chapter = event.getChapter();
        String noteId = event.getNoteId();
        int start = event.getStart();
        int end = event.getEnd();
        String style = event.getStyle();

        // Lookup of chapter and note id: when several entries share the chapter the last one is
        // used, and c is the note's index in it.
        boolean isNewData = true;//内存中没有note 数据
        boolean isAdd = true;//内存中已经有book数据
        int curChapter = 0;
        int c = 0;

        String cli = pageManager.getChapterTitle(chapter);
        for (int i = 0; i < readerState.notes.size(); i++) {
            NoteChapter currentChapter = readerState.notes.get(i);
            if (currentChapter.chapter == chapter) {
                for (int k = 0; k < currentChapter.items.size(); k++) {
                    NoteItem curItem = currentChapter.items.get(k);
                    if (curItem.noteId.equals(noteId)) { //current note is in edit list.
                        c = k;
                        isNewData = false;//已经经有note 数据
                        break;
                    }
                }
                curChapter = i;
                isAdd = false;//已经 有 chapter/book数据
            }
        }

        String id = NoteUtils.currentTime();
        // An existing note is saved and synced only when its text changed; unchanged text just
        // closes the editor.
        if (!isNewData) { //in edit list.
            if (!readerState.notes.get(curChapter).items.get(c).noteText.equals(noteText)) {
                //update
                readerState.notes.get(curChapter).items.get(c).noteText = noteText;
                readerState.notes.get(curChapter).items.get(c).updateTime = id;
                readerState.notesChanged = true;
                EventBus.getDefault().post(new SyncBookNoteEvent(readerState.notes));
            }
        } else {
            // New notes carry the value 2 where onSaveNoteEvent uses 1, and go into a new chapter
            // entry or the found one.
            NoteItem nt = new NoteItem(noteSeq, noteId, start, end, selectedText, noteText, 2, style, id);
            if (isAdd) {//没有chapter数据
                NoteChapter nc = new NoteChapter(book, chapter, cli, nt);
                readerState.notes.add(nc);
            } else {//chapter 已经有一条数据  添加内容note即可
                readerState.notes.get(curChapter).items.add(nt);
            }
            readerState.notesChanged = true;
            EventBus.getDefault().post(new SyncBookNoteEvent(readerState.notes));
        }
        closeEditNoteFragment();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSaveNoteEvent(SaveNoteEvent event) {
        String noteText = event.getNoteText();
        String selectedText = event.getSelectedText();
        // An empty selection is dropped without closing the editor.
        if (TextUtils.isEmpty(selectedText)) {
            return;
        }

        int book = readerState.bookId;
        int page = readerState.page;
        int noteSeq = event.getSeq();
        String noteId = event.getNoteId();
        int start = event.getStart();
        int end = event.getEnd();
        String cli = pageManager.getChapterTitle(page);
        String style = event.getStyle();
        String id = NoteUtils.currentTime();

        NoteItem nt = new NoteItem(noteSeq, noteId, start, end, selectedText, noteText, 1, style, id);
        boolean addNc = true;
        // The current page is the chapter key; the note joins the first matching entry or a new
        // one.
        for (int i = 0; i < readerState.notes.size(); i++) {
            NoteChapter curC = readerState.notes.get(i);
            if (curC.chapter == page) {
                curC.items.add(nt);
                addNc = false;
                break;
            }
        }

        if (addNc) {
            NoteChapter nc = new NoteChapter(book, page, cli, nt);
            readerState.notes.add(nc);
        }
        readerState.notesChanged = true;
        EventBus.getDefault().post(new SyncBookNoteEvent(readerState.notes));

        closeEditNoteFragment();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowAltDataEvent(ShowAltEvent event) {

        // Position, size and scale come from the event; text size and night mode from the state.
        AltData altData = ShowAltFragment.calculateAltData(
                event.getAlt()
                , event.getX()
                , event.getY()
                , event.getWidth()
                , event.getHeight()
                , readerState.textSize
                , event.getScale()
                , readerState.night
                , false);
        showAltFragment(altData);

        if (readerState.toolbarShown) {
            hideToolbarControls();
        }
    }

    /**
     * 自定義字體
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwitchFontEvent(FontSwitchEvent event) {
        applyFontChange(event.getFont());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwitchProgressDialogEvent(ProgressDialogEvent event) {
        // Only events for the current page show or hide the overlay.
        if (event.getPage() == readerState.page) {
            if (event.isShow()) {
                showProgressOverlay();
            } else {
                hideProgressOverlay();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowWebPageEvent(ShowWebPageEvent event) {
        String url = event.getUrl();
        // Empty URLs are ignored.
        if (!url.isEmpty()) {
            openWebPage(url);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTurnSearchPage(SearchJumpEvent event) {
        int page = event.getPage();
        String highLightTxt = event.getText();

        // The search page and text are kept in readerState, so they are saved with it; the turn is
        // type 5 with emit set.
        readerState.searchPage = page;
        readerState.searchText = highLightTxt;

        PageInfo pi = new PageInfo(page, highLightTxt);
        turnToPage(5, pi, true);

        toolbar.closeSearch();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onComputeEvent(ComputeEvent event) {
        // Unlocks the readout, applies the flow-layout adjustment, then posts ComputeDoneEvent
        // before setting the seek range.
        computeDone = true;
        pageLocked = false;
        computedPageCount = event.getPageCount();
        adjustComputedPageCount();
        EventBus.getDefault().post(new ComputeDoneEvent(currentPage, computedPageCount));
        showToolbarPage(computedPageCount);
    }

    /**
     * 翻页
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTurnChapterEvent(TurnChapterEvent event) {
        // Direction 1 goes forward, 2 back; scroll state 1 first stops swiping. Forward past
        // lastPage opens the trailing page in flow layout and does nothing otherwise; back stops
        // at page 1 and starts at the recorded end of the previous page.
        int pageNum = event.getPage();
        int oper = event.getDirection();
        if (event.getScrollState() == 1) {
            mViewPager.setPagingEnabled(false);
        }
        if (oper == 1) {
            pageNum++;
            PageInfo pi;
            if (readerState.flowLayout) {
                if (pageNum > lastPage) {
                    onPageSelected(pageNum);
                    return;
                }
                pi = new PageInfo(pageNum, 0);
            } else {
                if (pageNum > lastPage) {
                    return;
                }
                pi = new PageInfo(pageNum, 0);
            }
            turnToPage(oper, pi, false);
        } else if (oper == 2) {
            pageNum--;
            if (pageNum <= 0) {
                return;
            }
            int pageEnd = getPageEnd(pageNum);
            PageInfo pi = new PageInfo(pageNum, pageEnd);
            turnToPage(oper, pi, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views are bound before restoreState and initViews, the toolbar and its
        // callback exist before page events are handled, and the bus is registered last.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_epubx);
        ButterKnife.bind(this);

        //初始化
        new EPubXLoader(this);

        disposables = new CompositeDisposable();

        restoreState(savedInstanceState);
        initViews();
        addToolbarFragment();
        attachToolbarCallback();
        onDismiss();
        initContentListener();
        initTocListener();
        initNoteListener();
        setupPageListener();
        EventBus.getDefault().register(this);
        // Book data and the open statistic are sent only on a fresh start, not after recreation.
        if (savedInstanceState == null) {
            loadBookData(readerState.book, readerState.openSource);
        }
        if (savedInstanceState == null) {
            sendOpenStatistic();
        }
    }

    /**
     * 保存用户操作
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Temporary markers on the current page are dropped before saving, so the restored reader
        // re-adds one through stateRestored; the loop runs from the end so removals skip nothing.
        super.onSaveInstanceState(outState);
        pageManager.cancelTasks();

        for (int i = readerState.bookmarks.size() - 1; i >= 0; i--) {
            BookmarkEntry entry = readerState.bookmarks.get(i);
            if (entry.type.equals("epubx_book_mark") && entry.page == readerState.page) {
                readerState.bookmarks.remove(entry);
            }
        }
        outState.putSerializable("KEY_EPUBX_STATE", readerState);
        cancelLoader();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops bus events reaching a half-released activity; pending handler
        // callbacks, including the keep-screen timer, are removed before state is released.
        EventBus.getDefault().unregister(this);
        handler.removeCallbacksAndMessages(null);
        disposables.dispose();
        releaseResources();
        hideProgressOverlay();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The pager is hidden while stopped and shown again here, with the keep-screen-on timer
        // restarted.
        mViewPager.setVisibility(View.VISIBLE);
        keepScreenOn();
    }

    @Override
    protected void onStop() {
        mViewPager.setVisibility(View.INVISIBLE);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With audio or video on the page, resume posts sync type 2 and pause posts type 1 for the
        // current page.
        if (pageManager.hasVideo() || pageManager.hasAudio()) {
            EventBus.getDefault().post(new PageSyncEvent(2, currentPage));
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pageManager.hasVideo() || pageManager.hasAudio()) {
            EventBus.getDefault().post(new PageSyncEvent(1, currentPage));
        }

    }
}
