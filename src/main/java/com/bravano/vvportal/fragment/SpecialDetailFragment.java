/*
 * Shows the detail page of one special course: a cover header, either an HTML introduction in a
 * WebView or a filterable lesson list, and bottom buttons for trial, read, buy and bookcase. Once
 * the base class has loaded `special`, onDataReady runs refreshState to pick the layout from
 * course type, chargeType and menuState, then fills the filter grid, the filtered lessons and the
 * HTML intro. The lesson list is rebuilt on background threads and delivered to the UI thread, and
 * each rebuild refreshes `lessonPositionMap`, which maps lesson numbers to adapter rows. The GPS
 * button uses that map to slide in when the playing lesson is off screen. EventBus events and
 * local download broadcasts update playback and download state, and both are registered in
 * onCreateView and released in onDestroyView.
 */
package com.bravano.vvportal.fragment;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.callback.MicroLibActivityCallback;
import com.bravano.vvportal.course.helper.PlaybackUtils;
import com.bravano.vvportal.logic.course.SharedSettings;
import com.bravano.vvportal.customview.StickyHeaderLayout;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.entity.SpecialFilter;
import com.bravano.vvportal.event.download.DownloadEvent;
import com.bravano.vvportal.event.download.LessonDownloadEvent;
import com.bravano.vvportal.course.ColumnUtils;
import com.bravano.vvportal.web.WebViewUtils;
import com.bravano.vvportal.image.ImageLoader2;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.multimedia.playback.PlaybackEvent;
import com.bravano.vvportal.recyclerview.adapter.FilterAdapter;
import com.bravano.vvportal.recyclerview.adapter.LessonAdapter;
import com.bravano.vvportal.recyclerview.viewholder.FilterEvent;
import com.bravano.vvportal.util.BroadcastRegistry;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.util.CollectionUtil;
import com.bravano.vvportal.util.TextViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialDetailFragment extends BaseMultimediaFragment {

    /**
     * Builds the fragment through the shared initArguments, then adds the two open flags to the
     * same arguments bundle. onCreate reads them back only when there is no saved state.
     */
    public static SpecialDetailFragment newInstance(int bookshelfId, int bookId, String menuType,
                                                    String catTitle, long pid,
                                                    boolean autoOpen, boolean forceOpenMenu) {
        SpecialDetailFragment fragment = new SpecialDetailFragment();
        initArguments(bookshelfId, bookId, menuType, catTitle, pid, fragment);
        // These keys are the same ones onSaveInstanceState writes, so the flags survive recreation
        // under one name.
        fragment.getArguments().putBoolean("KEY_AUTO_OPEN", autoOpen);
        fragment.getArguments().putBoolean("KEY_FORCE_OPEN_MENU", forceOpenMenu);
        return fragment;
    }

    /****************************************************************
     *
     *   以下为组件
     *
     ****************************************************************/
    @BindView(R.id.ns_layout_special_detail) StickyHeaderLayout nsll;

    @BindView(R.id.btn_special_detail_title_bg_return) View btnTitleBgReturn;
    @BindView(R.id.btn_special_detail_title_bg_share) View btnTitleBgShare;
    @BindView(R.id.tv_special_detail_title_bg_title) TextView tvTitleBgTitle;
    @BindView(R.id.tv_special_detail_title) TextView tvTitle;
    @BindView(R.id.tv_special_detail_sub_title) TextView tvSubTitle;
    @BindView(R.id.iv_special_detail_bg) NetworkImageView ivBG;

    @BindView(R.id.view_special_detail_title_bg) View titleBg;
    @BindView(R.id.btn_special_detail_top_bookcase) TextView tvTopBookcase;
    @BindView(R.id.tv_special_detail_count) TextView tvTopBuyCount;

    @BindView(R.id.stb_special_detail) SuperTitleBar stb;

    @BindView(R.id.gl_special_detail_btn_left) Guideline glLeft;
    @BindView(R.id.gl_special_detail_btn_right) Guideline glRight;
    @BindView(R.id.group_special_detail_btn) View btnGroup;
    @BindView(R.id.btn_special_bot_bookcase) TextView tvBotBookcase;
    @BindView(R.id.btn_special_bot_action) TextView tvBotAction;
    @BindView(R.id.btn_special_bot_trial) View btnBotTrial;

    @BindView(R.id.bl_special_detail_btn) View blBtn;
    @BindView(R.id.btn_special_detail_gps) View btnGPS;

    @BindView(R.id.group_special_detail_content_title) View groupContentTitle;
    @BindView(R.id.tv_special_detail_content_title) TextView tvContentTitle;
    @BindView(R.id.tv_special_detail_content_count) TextView tvContentBuyCount;

    @BindView(R.id.container_special_webview) ViewGroup containerWebView;
    @BindView(R.id.rv_special_detail) RecyclerView rvDetail;
    @BindView(R.id.group_filter) View groupFilter;
    @BindView(R.id.rv_special_filter) RecyclerView rvFilter;
    @BindView(R.id.btn_special_detail_filter) View btnFilter;
    @BindView(R.id.tv_special_filter) TextView tvFilter;
    @BindView(R.id.tv_special_detail_filter_count) TextView tvFilterCount;
    @BindView(R.id.btn_special_detail_order) View btnOrder;
    @BindView(R.id.tv_special_order) TextView tvOrder;
    @BindView(R.id.iv_special_order) ImageView ivOrder;

    @BindDimen(R.dimen.special_detail_content_bar_height) int barHeight;
    @BindDimen(R.dimen.special_detail_gps_width) int gpsWidth;
    @BindDimen(R.dimen.special_detail_gps_height) int gpsHeight;

    WebView webView;

    /****************************************************************
     *
     *   以下为私有
     *
     ****************************************************************/
    private Unbinder unbinder;
    //适配器
    private LessonAdapter detailAdapter;
    private FilterAdapter filterAdapter;

    /**
     * Shared by the lesson list, the GPS visibility check and the GPS click scroll, so every
     * position lookup uses the same manager.
     */
    private ExpandedLayoutManager layoutManager;
    /**
     * Set once startAutoOpen has queued a scroll to the last lesson, so later calls do not scroll
     * again. onTrialClick clears it to allow one more scroll.
     */
    private boolean scrolledToEnd;
    //判断书籍类型
    private boolean isSingleBook;
    /**
     * True lists lessons in descending order. It is passed to the adapter, the order label and the
     * saved state.
     */
    private boolean orderDesc;
    /**
     * Measured once when the instance is created. Used to tell whether the playing lesson's row
     * lies below the screen, and with statusBarHeight to place the filter panel.
     */
    int screenHeight = ScreenUtil.getScreenHeight();
    int statusBarHeight = ScreenUtil.getStatusBarHeight();
    /**
     * The filter node whose lessons are shown. It is kept across recreation so loadFilterData can
     * reselect it if it is still among the course filters.
     */
    private SpecialFilter selectedNode;
    private LessonDownloadReceiver downloadReceiver;
    private boolean autoOpen;
    /**
     * True lets onBackPressed pass the back key on. It stays false only for single books in
     * refreshState, which are the only pages back can collapse.
     */
    private boolean canCollapse;
    /**
     * Set to true when the page is opened through autoOpen, and saved and restored with the other
     * flags.
     */
    private boolean directClose;
    private boolean forceOpenMenu;
    /**
     * Created lazily on first use and then reused, so each direction has at most one animator.
     */
    private ObjectAnimator showGpsAnimator, hideGpsAnimator;
    /**
     * Maps a lesson number to its row in the adapter's current list. It is null until the first
     * rebuild, or when the list is empty.
     */
    private SparseIntArray lessonPositionMap;

    /**
     * Held apart from compositeDisposable so onDestroyView can dispose the latest share-text load
     * and the latest filter pass on their own.
     */
    private Disposable detailDisposable, filterDisposable;
    /**
     * Collects the playback and position-map pipelines. It is created in onCreateView and cleared
     * in onDestroyView.
     */
    private CompositeDisposable compositeDisposable;

    @Override
    protected void initMultimediaContainerId() {
        // Gives the base class the container id for its multimedia panel on this layout.
        multimediaContainerId = R.id.container_multimedia_ctl_special_detail;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState. A missing order flag here restores
            // as ascending.
            orderDesc = savedInstanceState.getBoolean("KEY_ORDER_DESC", false);
            // Cast back from the Serializable written in onSaveInstanceState. Null means no filter
            // had been chosen.
            selectedNode = (SpecialFilter) savedInstanceState.getSerializable("KEY_SELECTED_NODE");

            autoOpen = savedInstanceState.getBoolean("KEY_AUTO_OPEN");
            directClose = savedInstanceState.getBoolean("KEY_DIRECT_CLOSE");
            forceOpenMenu = savedInstanceState.getBoolean("KEY_FORCE_OPEN_MENU");
        } else {
            // With no saved state, lessons start in descending order with no filter node. The open
            // flags come from the values newInstance put into getArguments().
            orderDesc = true;

            // A fresh page has no chosen node, so loadFilterData falls back to the first filter
            // marked selected.
            selectedNode = null;
            directClose = false;
            autoOpen = getArguments() != null && getArguments().getBoolean("KEY_AUTO_OPEN");
            forceOpenMenu = getArguments() != null && getArguments().getBoolean("KEY_FORCE_OPEN_MENU");
        }
    }

    /**
     **************************************************** 控件逻辑 ****************************************************
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must be bound before any setup below, because every helper touches the bound
        // views.
        View view = inflater.inflate(R.layout.fragment_special_detail, container, false);
        unbinder = ButterKnife.bind(this, view);
        super.onCreateView(inflater, container, savedInstanceState);
        // Created before setupRecyclerViews and the listeners, since later reloads add to it.
        compositeDisposable = new CompositeDisposable();
        setupRecyclerViews();
        initTitleBar(stb, nsll, titleBg);
        initTitleBgButtons(btnTitleBgReturn, btnTitleBgShare);
        // Each scroll of the sticky layout fades the title background and rechecks the GPS button.
        nsll.setContentScrollListener(alpha -> setTitleAlpha(alpha));
        restoreTitleBar(stb, savedInstanceState);
        // The receiver and the EventBus subscription are both taken down in onDestroyView, so they
        // live only as long as the view.
        registerDownloadReceiver();
        // 添加Event Bus
        EventBus.getDefault().register(this);
        //防止事件穿透
        view.setOnTouchListener((v, event) -> consumeTouch(v, event));
        return view;
    }

    private void setupRecyclerViews() {
        // Both lists keep a fixed size when their content changes, which saves relayout on each
        // notify.
        rvDetail.setHasFixedSize(true);
        rvFilter.setHasFixedSize(true);

        layoutManager = new ExpandedLayoutManager(getActivity());
        rvDetail.setLayoutManager(layoutManager);
        detailAdapter = new LessonAdapter(getActivity());
        filterAdapter = new FilterAdapter(getActivity());

        rvDetail.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                super.onScrollStateChanged(recyclerView, scrollState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any list scroll can move the playing lesson into or out of view, so the GPS
                // button is rechecked without animation-skipping.
                updateGpsButton(false);
            }
        });

        // The filter grid has five columns.
        GridLayoutManager layoutManager2 = new GridLayoutManager(getActivity(), 5);
        layoutManager2.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items of view type 1 take all five spans as a full-width row, and every other
                // item takes one cell. For example, a type-1 row followed by seven items gives
                // rows of 5 and 2 cells.
                return filterAdapter.getItemViewType(position) == 1 ? 5 : 1;
            }
        });
        rvFilter.setLayoutManager(layoutManager2);
        rvDetail.setAdapter(detailAdapter);
        rvFilter.setAdapter(filterAdapter);

        // The WebView is created in code rather than in the layout, so it can be removed and
        // destroyed on its own in releaseWebView.
        setupWebView();
    }

    private void setupWebView() {
        // Fills its container and gets the shared settings from WebViewUtils before any HTML is
        // loaded.
        webView = new WebView(getActivity());
        containerWebView.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        WebViewUtils.init(webView);
    }

    @Override
    protected ProxyPresenter createPresenter() {
        // No presenter is supplied to the base class.
        return null;
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy. If onDestroyView already released the view, the null check
        // makes this a no-op.
        releaseWebView();
        super.onDestroy();
    }

    private void releaseWebView() {
        if (webView != null) {
            WebViewUtils.destroyWebView(webView);
            // Clearing the field stops a second release from destroying the same WebView twice.
            webView = null;
        }
    }

    @Override
    protected void onDataReady(boolean getDataFromServer) {
        // A load that yields no special closes the page through onNoData rather than drawing empty
        // views.
        if (special == null) {
            onNoData();
            return;
        }

        nsll.setVisibility(View.VISIBLE);

        //标题
        TextViewUtils.setText(tvTitle, special.course.name);
        TextViewUtils.setText(tvTitleBgTitle, special.course.name);
        TextViewUtils.setText(tvSubTitle, special.course.subTitle);

        //封面
        String coverUrl = ImageLoader2.getFullUrl(special.coverPath);
        //设置图片
        ImageLoader2.loadImage(ivBG, coverUrl, -1);

        //自动打开
        if (autoOpen) {
            // An auto open opens the lesson menu and records directClose, then opens the course
            // itself about 100 ms later.
            directClose = true;
            menuState = 1;
            startAutoOpen();
        } else if (forceOpenMenu) {
            menuState = 1;
            // The force flag is used once, so a later reload or recreation does not reopen the
            // menu.
            forceOpenMenu = false;
            startAutoOpen();
        }
        // The layout is settled before filters and lessons load, because loading reads menuState
        // and chargeType through reloadLessons and updateGpsButton.
        refreshState();
        loadFilterData(getDataFromServer);
        loadShareInfo(getDataFromServer);
        if (autoOpen) {
            tvBotAction.postDelayed(() -> openBookDetail(), 100);
        }
        // Cleared after use, so a saved state never replays the auto open.
        autoOpen = false;
    }

    void startAutoOpen() {
        // Only the first call after a reset scrolls. For chargeType 1 or 2 with trialState 2, it
        // waits for the layout to post, then jumps to the last lesson and marks scrolledToEnd.
        if (scrolledToEnd) return;
        if (chargeType == 2 || chargeType == 1) {
            if (trialState == 2) {
                nsll.post(this::scrollToLastLesson);
                scrolledToEnd = true;
            }
        }
    }

    @Override
    protected void onNoData() {
        // With no data there is nothing to show, so the hosting activity closes the page.
        activity.closeCurrentPage();
    }

    @Override
    protected void onContextAttached(Context context) {
        super.onContextAttached(context);
        // The host activity must implement MicroLibActivityCallback, or this cast throws
        // ClassCastException. onDetach clears the reference.
        callback = (MicroLibActivityCallback) getActivity();
    }

    @Override
    protected void onEmptyLoad() {
    }

    @Override
    protected void onFilterRefresh() {
        // Reuses the saved node when it is still valid, since getDataFromServer is false here.
        loadFilterData(false);
    }

    @Override
    public boolean onBackPressed() {
        // Returning false lets the host handle back. The key is taken only when the menu is open
        // and canCollapse is false, which refreshState allows only for single books.
        if (canCollapse || menuState != 1) {
            return false;
        }

        // Collapsing goes back to menu state 0 and redraws the intro layout, then rebuilds the
        // position map so the GPS button hides.
        menuState = 0;
        refreshState();
        reloadLessons(false);
        return true;
    }

    private void updateLessonState(final int lessonNo, final int downloadState) {
        // PlaybackUtils finds the lesson by number in the course and updates its row in
        // detailAdapter.
        PlaybackUtils.setLessonDownloadState(lessonNo, downloadState, special.course, detailAdapter);
    }

    private void updateLessonProgress(int lessonNo, int itemProgress) {
        PlaybackUtils.setLessonProgress(lessonNo, itemProgress, special.course, detailAdapter);
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach so nothing calls into the activity after it is gone.
        callback = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves every flag onCreate restores. autoOpen is normally false by now, because
        // onDataReady clears it.
        outState.putBoolean("KEY_FORCE_OPEN_MENU", forceOpenMenu);
        outState.putBoolean("KEY_ORDER_DESC", orderDesc);

        outState.putBoolean("KEY_AUTO_OPEN", autoOpen);
        outState.putBoolean("KEY_DIRECT_CLOSE", directClose);
        outState.putSerializable("KEY_SELECTED_NODE", selectedNode);
    }

    @Override
    public void onDestroyView() {
        // Event sources are removed first, so no event or broadcast arrives after the views are
        // unbound below.
        EventBus.getDefault().unregister(this);
        BroadcastRegistry.unregister(downloadReceiver);
        if (detailDisposable != null && !detailDisposable.isDisposed()) {
            detailDisposable.dispose();
        }
        if (filterDisposable != null && !filterDisposable.isDisposed()) {
            filterDisposable.dispose();
        }
        // Drops both listeners so the sticky layout keeps no reference to this fragment after the
        // view goes.
        nsll.setCallback((StickyHeaderLayout.Callback) null);
        nsll.setContentScrollListener(null);
        releaseWebView();
        // clear() disposes the pending playback and position-map pipelines but keeps the container
        // usable.
        compositeDisposable.clear();
        // Unbinding comes last because the steps above still use bound views.
        unbinder.unbind();
        super.onDestroyView();
    }

    /**
     **************************************************** 点击事件 ****************************************************
     */
    @OnClick public void onActionClick() {
        // chargeType picks the action: 0 starts the trial, 1 opens reading and 2 starts a
        // purchase. The trial path has its own fast-click guard, and any other value does nothing.
        if (chargeType == 0) onTrialClick();
        else if (chargeType == 1) {
            if (ClickUtils.isFastClick()) return;
            readCourse();
        } else if (chargeType == 2) {
            if (ClickUtils.isFastClick()) return;
            buyCourse();
        }
    }

    @OnClick public void onBookcaseClick() {
        if (ClickUtils.isFastClick()) return;
        // The button toggles on bookcase membership. An item already there gets the already-added
        // handling rather than a second add.
        if (special.isInBookcase()) {
            onAlreadyInBookcase();
        } else {
            addToBookcase();
        }
    }

    @OnClick public void onBtnFilterClick() {
        if (ClickUtils.isFastClick()) return;
        toggleFilterPanel();
    }

    @OnClick public void onBtnOrderClick() {
        if (ClickUtils.isFastClick()) return;
        // Flipping the order moves every row, so the adapter, the label and the position map are
        // all refreshed.
        orderDesc = !orderDesc;
        detailAdapter.setOrderDesc(orderDesc);
        updateOrderView();
        reloadLessons(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFilterItemClick(FilterEvent event) {
        SpecialFilter newNode = event.filter;
        syncFilterSelection(newNode);
        loadFilteredBooks(newNode, false);
    }

    @OnClick public void onGroupFilterClick() {
        if (ClickUtils.isFastClick()) return;
        // A tap on the panel's backdrop closes the filter grid.
        groupFilter.setVisibility(View.GONE);
    }

    @OnClick public void onClickGPS() {
        if (ClickUtils.isFastClick()) return;
        // Pins the list header first, so scrolling the list then moves only the lesson rows.
        nsll.stickContent();

        // Looks up the playing lesson's row. -1 means it is not in the current filtered list, and
        // then nothing scrolls.
        int position = lessonPositionMap.get(playingLessonId, -1);
        if (position < 0) {
            return;
        }

        if (layoutManager != null) {
            // An offset of 0 places the playing lesson at the top of the list, then the button
            // animates back off screen.
            layoutManager.scrollToPositionWithOffset(position, 0);
            postShowGps(false);
        }
    }

    @OnClick public void onTrialClick() {
        if (ClickUtils.isFastClick()) return;
        // If the menu is already open, clearing scrolledToEnd lets startAutoOpen scroll to the
        // last lesson again. Otherwise the menu is opened and the layout redrawn first.
        if (menuState == 1) {
            scrolledToEnd = false;
        } else {
            menuState = 1;
            refreshState();
        }
        startAutoOpen();
        reloadLessons(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("CheckResult")
    public void onLessonPlayStart(final PlaybackEvent event) {
        // Playback flags are updated on the main thread and then the list is redrawn. Errors go to
        // ErrorLogger rather than crashing the subscriber.
        compositeDisposable.add(Completable
                .create((CompletableEmitter emitter) -> applyPlaybackState(event, emitter))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::refreshDetailList, ErrorLogger::log));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLessonDownloadOK(LessonDownloadEvent event) {
        // Only events for this special's course count. A finished download is shown as progress
        // 100 with state 3.
        if (LessonDownloadEvent.isForSpecial(event, special)) {
            updateLessonProgress(event.lessonNo, 100);
            updateLessonState(event.lessonNo, 3);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBookDownloadEvent(DownloadEvent event) {
        // Refreshes every lesson row for this course, but only when the status is 5 or 2.
        if (special != null && special.course != null && event.courseId == special.course.id)
            if (event.status == 5 || event.status == 2)
                PlaybackUtils.refreshLessonStates(special.course.lessons, detailAdapter, false);
    }

    private void updateOrderView() {
        // The label string and the icon always switch together, so the control shows the current
        // orderDesc.
        if (orderDesc) {
            TextViewUtils.setText(tvOrder, R.string.sts_11041);
            ivOrder.setImageResource(R.mipmap.ic_special_order_desc);
        } else {
            TextViewUtils.setText(tvOrder, R.string.sts_11040);
            ivOrder.setImageResource(R.mipmap.ic_special_order_asc);
        }
    }

    /**
     * A LinearLayoutManager that adds only a constructor. It is kept in the field layoutManager
     * for position queries.
     */
    class ExpandedLayoutManager extends LinearLayoutManager {
        public ExpandedLayoutManager(Context context) {
            super(context);
        }
    }

    private void openBookDetail() {
        // Opens the whole course through SharedSettings. onDataReady calls this after its delayed
        // auto open.
        SharedSettings.getInstance().openCourse(activity, special.course);
    }

    class LessonDownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts must carry an action, a course id matching this special's course, and a
            // lesson number. Any other broadcast returns here without changes.
            String action = intent.getAction();
            if (action == null) return;
            int lessonId = intent.getIntExtra("KEY_PARAM_COURSE_ID", -1);
            int lessonNo = intent.getIntExtra("KEY_PARAM_LESSON_NO", -1);
            if (lessonId == -1 || special == null || special.course == null || lessonId != special.course.id)
                return;
            if (lessonNo == -1) return;

            switch (action) {
                // Each action maps to a download state code for the lesson. Progress broadcasts
                // carry a percentage, which defaults to 0 when the extra is missing.
                case "lesson_download_start":
                    updateLessonState(lessonNo, 1);
                    break;

                case "lesson_download_stop":
                    updateLessonState(lessonNo, 2);
                    break;

                case "lesson_download_update_progress":
                    int progress = intent.getIntExtra("KEY_PARAM_LESSON_PROGRESS", 0);
                    updateLessonProgress(lessonNo, progress);
                    break;

                case "lesson_download_wait":
                    updateLessonState(lessonNo, 4);
                    break;

                case "lesson_download_error":
                    updateLessonState(lessonNo, 5);
                    break;
            }
        }
    }

    /**
     **************************************************** 逻辑 ****************************************************
     */
    private static boolean consumeTouch(View view, MotionEvent motionEvent) {
        // Returning true consumes every touch on the root view, so it never reaches views beneath
        // the fragment.
        return true;
    }

    private void refreshGpsState(boolean getDataFromServer) {
        // Recomputes the GPS button with the given flag. When getDataFromServer is true the button
        // jumps instead of animating.
        updateGpsButton(getDataFromServer);
    }

    /**
     * 根据滑动比例设置标题背景透明度
     */
    private void setTitleAlpha(float alpha) {
        // Maps scroll progress to opacity as -log10(1 - alpha), capped at 1. Alpha 0 gives 0, 0.5
        // gives about 0.30, and 0.9 or more gives 1, so the bar is fully opaque from 90% onward.
        double alphaFixed = -Math.log10(1f - alpha);
        alphaFixed = alphaFixed > 1 ? 1 : alphaFixed;
        titleBg.setAlpha((float)alphaFixed);
        updateGpsButton(false);
    }

    //添加特集购物车
    private void showPurchaseButtons(boolean showTrial) {
        // Hides the main action and lays out the purchase row. With a trial both guidelines sit at
        // 0.5, and without one the left guideline moves to 1.
        btnGroup.setVisibility(View.VISIBLE);
        activity.onBottomGroupShown();
        tvBotAction.setVisibility(View.INVISIBLE);
        if (showTrial) {
            btnBotTrial.setVisibility(View.VISIBLE);
            glLeft.setGuidelinePercent(0.5f);
        } else {
            btnBotTrial.setVisibility(View.INVISIBLE);
            glLeft.setGuidelinePercent(1f);
        }
        glRight.setGuidelinePercent(0.5f);
    }

    /**
     * 根据类型、购买状态与展开状态刷新界面
     */
    private void refreshState() {
        //刷新是否单行本 决定是否可以收起
        refreshSingleBookFlag();

        // Course type 3 and paid type 2 show a content title with either the intro or the list.
        // Other courses either show the intro with no trial, or the filterable list. For
        // non-single books updateCanCollapse forces menuState to 1, so the menuState == 0 branches
        // run only for single books.
        int type = special.course.type;
        if (type == 3) {
            if (chargeType != 0) {
                updateCanCollapse();
                setFilterVisibility(View.INVISIBLE);
                showContentTitle();
                if (menuState == 0) {
                    setTopBarVisibility(View.INVISIBLE);
                    showWebView();
                    // A course the server marks purchasable gets purchase buttons, and other
                    // courses get the action button with the trial layout.
                    if (special.course.purchaseInfo != null && special.course.purchaseInfo.canPurchase()) {
                        showPurchaseButtons(true);
                    } else {
                        showBotAction();
                        showTrialButtons(true);
                    }
                } else {
                    showTopBookcase();
                    showDetailList();
                    //显示底栏
                    updateGroupButtons();
                }
            } else {
                // Free type-3 courses always start open and can collapse, so they skip the intro
                // and show the filterable list with no bottom bar.
                enterOpenState();
                setTopBarVisibility(View.VISIBLE);
                setFilterVisibility(View.VISIBLE);
                hideContentTitle();
                showDetailList();
                hideGroupAndAction();
            }
        } else if (type == 2 && chargeType != 0) {
            updateCanCollapse();
            setFilterVisibility(View.INVISIBLE);
            showContentTitle();
            if (menuState == 0) {
                setTopBarVisibility(View.INVISIBLE);
                showWebView();
                showTrialButtons(true);
            } else {
                showTopBookcase();
                showDetailList();
                //显示底栏
                updateGroupButtons();
            }
        } else {
            updateCanCollapse();
            if (menuState == 0) {
                //隐藏上部栏
                setTopBarVisibility(View.INVISIBLE);
                //隐藏过滤栏
                setFilterVisibility(View.INVISIBLE);
                //显示标题
                showContentTitle();
                //显示内容
                showWebView();
                // Here the bottom row shows without the trial button, using guidelines 0.5 and 1.
                showTrialButtons(false);
            } else {
                setTopBarVisibility(View.VISIBLE);
                setFilterVisibility(View.VISIBLE);
                hideContentTitle();
                showDetailList();
                hideGroupAndAction();
            }
        }

        //刷新其他组件
        updateTopBar();
        // The top bar, bottom bar and order control are redrawn on every branch, so labels follow
        // the bookcase state and chargeType.
        updateBotBar();
        updateOrderView();
    }

    private void hideGroupAndAction() {
        btnGroup.setVisibility(View.GONE);
        // The activity is told each time the bottom group hides or shows, so it can adjust its own
        // layout.
        activity.onBottomGroupHidden();
    }

    private void enterOpenState() {
        // Opening sets both values together. An open menu that can collapse lets back go to the
        // host instead.
        menuState = 1;
        canCollapse = true;
    }

    private void updateCanCollapse() {
        // Single books stay collapsible. All other books are pushed into the open list state.
        if (isSingleBook) {
            canCollapse = false;
        } else {
            enterOpenState();
        }
    }

    private void setTopBarVisibility(int visibility) {
        tvTopBookcase.setVisibility(visibility);
        tvTopBuyCount.setVisibility(visibility);
    }

    private void setFilterVisibility(int visibility) {
        btnFilter.setVisibility(visibility);
        tvFilterCount.setVisibility(visibility);
        btnOrder.setVisibility(visibility);
    }

    private void refreshSingleBookFlag() {
        // A single book is detected from style == 1. It is false when special or its course is
        // missing.
        isSingleBook = special != null && special.course != null && special.style == 1;
    }

    private void showTrialButtons(boolean showTrial) {
        btnGroup.setVisibility(View.VISIBLE);
        activity.onBottomGroupShown();
        if (showTrial) {
            // With the trial button the row is split at 0.25 and 0.75, and without it at 0.5 and
            // 1, where the trial button is GONE.
            showTrialGuidelines();
        } else {
            hideTrialGuidelines();
        }
    }

    private void showTrialGuidelines() {
        glLeft.setGuidelinePercent(0.25f);
        glRight.setGuidelinePercent(0.75f);
        btnBotTrial.setVisibility(View.VISIBLE);
    }

    private void hideTrialGuidelines() {
        glLeft.setGuidelinePercent(0.5f);
        glRight.setGuidelinePercent(1f);
        btnBotTrial.setVisibility(View.GONE);
    }

    private void updateGroupButtons() {
        // Single books never show the bottom group when the menu is open.
        if (isSingleBook) {
            btnGroup.setVisibility(View.GONE);
            activity.onBottomGroupHidden();
            return;
        }

        btnGroup.setVisibility(View.VISIBLE);
        activity.onBottomGroupShown();
        // Only trialState 2 adds the trial button to either layout.
        boolean showTrial = trialState == 2;

        if (special.course.purchaseInfo != null && special.course.purchaseInfo.canPurchase()) {
            //服务端判断可以购买
            showPurchaseButtons(showTrial);
        } else {
            showBotAction();
            if (showTrial) {
                showTrialGuidelines();
            } else {
                hideTrialGuidelines();
            }
        }
    }

    private void showContentTitle() {
        tvContentTitle.setVisibility(View.VISIBLE);
        // Collapsed, the title uses one string and shows the buy count. Open, it uses another
        // string and hides the count.
        if (menuState == 0) {
            tvContentBuyCount.setVisibility(View.VISIBLE);
            TextViewUtils.setText(tvContentTitle, R.string.s0015);
        } else {
            tvContentBuyCount.setVisibility(View.INVISIBLE);
            TextViewUtils.setText(tvContentTitle, R.string.s0014);
        }
    }

    private void hideContentTitle() {
        tvContentTitle.setVisibility(View.INVISIBLE);
        tvContentBuyCount.setVisibility(View.INVISIBLE);
    }

    private void showBotAction() {
        tvBotAction.setVisibility(View.VISIBLE);
    }

    private void showWebView() {
        // The intro and the list share the same area, so showing one always hides the other.
        rvDetail.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.VISIBLE);
    }

    private void showTopBookcase() {
        tvTopBuyCount.setVisibility(View.VISIBLE);
        // The buy count always shows, but the top bookcase button appears only for single books.
        if (isSingleBook) {
            tvTopBookcase.setVisibility(View.VISIBLE);
        } else {
            tvTopBookcase.setVisibility(View.INVISIBLE);
        }
    }

    private void showDetailList() {
        rvDetail.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
    }

    private void updateTopBar() {
        if (special.isInBookcase()) {
            TextViewUtils.setText(tvTopBookcase, R.string.sts_11025);
            // Courses already in the bookcase get a different label in a translucent colour.
            tvTopBookcase.setTextColor(getResources().getColor(R.color.white_trans));
        } else {
            TextViewUtils.setText(tvTopBookcase, R.string.sts_13060);
            tvTopBookcase.setTextColor(getResources().getColor(R.color.white));
        }
        // ColumnUtils chooses the buy count text from course type, chargeType and the special.
        ColumnUtils.setBuyCount(tvTopBuyCount, special.course.type, chargeType, MyApplication.instance, special);
    }

    //底栏模式
    private void updateBotBar() {
        if (special.isInBookcase()) {
            TextViewUtils.setText(tvBotBookcase, R.string.sts_11025);
            tvBotBookcase.setTextColor(getResources().getColor(R.color.c_9e9e9e));
        } else {
            TextViewUtils.setText(tvBotBookcase, R.string.sts_13060);
            tvBotBookcase.setTextColor(getResources().getColor(R.color.blue));
        }

        if (chargeType == 0) {
            TextViewUtils.setText(tvBotAction, R.string.sts_11027);
        } else if (chargeType == 1) {
            TextViewUtils.setText(tvBotAction, R.string.sts_12006);
        } else if (chargeType == 2) {
            // The price is formatted into a resource string, and only the first character is drawn
            // at 15 dp.
            double price = TextViewUtils.getPrice(special.course);
            String pricePreTxt = getString(R.string.sts_130591);
            String fullPriceTxt = String.format(pricePreTxt, price);
            SpannableString ssb = new SpannableString(fullPriceTxt);
            AbsoluteSizeSpan ass = new AbsoluteSizeSpan(15, true);
            ssb.setSpan(ass, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvBotAction.setText(ssb);
        }
        ColumnUtils.setBuyCount(tvContentBuyCount, special.course.type, chargeType, MyApplication.instance, special);
    }

    private void toggleFilterPanel() {
        // A second tap closes the panel. Opening it places the grid just below the content title
        // bar, using on-screen coordinates that include the status bar.
        if (groupFilter.getVisibility() == View.VISIBLE) {
            groupFilter.setVisibility(View.GONE);
        } else {
            int[] loc = new int[2];
            groupContentTitle.getLocationOnScreen(loc);
            //上方localY是有status bar高度的
            int displayContentY = loc[1];

            ((ViewGroup.MarginLayoutParams) rvFilter.getLayoutParams()).topMargin = displayContentY + barHeight - statusBarHeight;
            groupFilter.setVisibility(View.VISIBLE);
        }
    }

    private void registerDownloadReceiver() {
        // Listens for the five lesson download actions that LessonDownloadReceiver handles,
        // through BroadcastRegistry.
        downloadReceiver = new LessonDownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("lesson_download_start");
        filter.addAction("lesson_download_stop");
        filter.addAction("lesson_download_update_progress");
        filter.addAction("lesson_download_wait");
        filter.addAction("lesson_download_error");
        BroadcastRegistry.register(downloadReceiver, filter);
    }

    private void refreshDetailList() {
        // Redraws the rows, then rebuilds the position map so the GPS button matches the new
        // playing lesson.
        detailAdapter.notifyDataSetChanged();
        reloadLessons(false);
    }

    private void scrollToLastLesson() {
        // Pins the header at once, then posts the scroll so it runs after the list is laid out.
        nsll.stickContentNow();
        rvDetail.post(this::scrollDetailToEnd);
    }

    private void showGpsButton() {
        // Any running hide animation is ended first, so the two animations never fight over
        // translationX.
        if (hideGpsAnimator != null && hideGpsAnimator.isRunning()) {
            hideGpsAnimator.end();
        }
        float currentX = btnGPS.getTranslationX();

        // Already fully shown at translationX 0 or less, so there is nothing to animate.
        if (currentX <= 0) return;

        if (showGpsAnimator == null) {
            // Slides in from gpsWidth to 0 over 300 ms. If the animator already exists and is
            // running, it is not restarted.
            showGpsAnimator = ObjectAnimator.ofFloat(btnGPS, "translationX", gpsWidth, 0).setDuration(300);
        } else if (showGpsAnimator.isRunning()) {
            return;
        }
        showGpsAnimator.start();
    }

    private void hideGpsButton() {
        if (showGpsAnimator != null && showGpsAnimator.isRunning()) {
            showGpsAnimator.end();
        }
        float currentX = btnGPS.getTranslationX();

        // Already fully off screen at gpsWidth or beyond, so there is nothing to animate.
        if (currentX >= gpsWidth) return;

        if (hideGpsAnimator == null) {
            // Slides out from 0 to gpsWidth over 300 ms, the reverse of the show animation.
            hideGpsAnimator = ObjectAnimator.ofFloat(btnGPS, "translationX", 0, gpsWidth).setDuration(300);
        } else if (hideGpsAnimator.isRunning()) {
            return;
        }
        hideGpsAnimator.start();
    }

    private void hideGpsButtonNow() {
        // Pushes the button off screen at once, with no animation.
        btnGPS.setTranslationX(gpsWidth);
    }

    private void showListDelayed(boolean getDataFromServer, List filteredLessonList) {
        // Passes the list straight on to showListOnUi.
        showListOnUi(getDataFromServer, filteredLessonList);
    }

    private void showListOnUi(boolean getDataFromServer, List filteredLessonList) {
        // The filter pass finishes on an io thread, so the adapter update is moved to the UI
        // thread here.
        activity.runOnUiThread(() -> showFilteredList(filteredLessonList, getDataFromServer));
    }

    private void showFilteredList(List list, boolean getDataFromServer) {
        // The adapter gets the list, the course and the current order together, then the count
        // label shows the list size and the position map is rebuilt.
        detailAdapter.setLessons(list, special.course, orderDesc);
        TextViewUtils.setText(tvFilterCount, getResources().getString(R.string.sts_11037, list.size()));
        reloadLessons(getDataFromServer);
    }

    private void snapGpsButtonShown() {
        // Shows the button at once, with no animation.
        btnGPS.setTranslationX(0);
    }

    private void loadHtml(String body) {
        // The intro HTML is loaded with a null base URL and decoded as UTF-8.
        webView.loadDataWithBaseURL(null, body, "text/html", "utf-8", null);
    }

    private void scrollDetailToEnd() {
        // Scrolling by Integer.MAX_VALUE lets RecyclerView stop at the end of its content, which
        // brings the last lesson into view.
        rvDetail.scrollBy(0, Integer.MAX_VALUE);
    }

    //重新计算课程位置并刷新GPS按钮
    @SuppressLint("CheckResult")
    private void reloadLessons(boolean getDataFromServer) {
        // Builds the lesson map on an io thread, then updates the GPS button on the main thread.
        // Every change to list contents or order goes through here.
        compositeDisposable.add(Completable
                .create((CompletableEmitter emitter) -> saveLessonMap(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> refreshGpsState(getDataFromServer), ErrorLogger::log));
    }

    @SuppressLint("CheckResult")
    private void loadShareInfo(boolean getDataFromServer) {
        // Parses the intro off the main thread and loads the resulting HTML. If nothing is
        // emitted, loadHtml never runs, and a JSONException is routed to ErrorLogger.
        detailDisposable = Maybe
                .create((MaybeOnSubscribe<String>) emitter -> loadShareText(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> loadHtml(s), ErrorLogger::log);
    }

    private void loadShareText(MaybeEmitter<String> emitter) throws JSONException {
        // Reads the "value" field of introJson and wraps it with WebViewUtils.buildHtml. It emits
        // only when every stage gives a non-empty string.
        if (!TextUtils.isEmpty(special.introJson)) {
            JSONObject joText = new JSONObject(special.introJson);
            String text = joText.optString("value");
            if (!TextUtils.isEmpty(text)) {
                String finalTxt = WebViewUtils.buildHtml(text);
                if (!TextUtils.isEmpty(finalTxt)) {
                    emitter.onSuccess(finalTxt);
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    private void loadFilteredBooks(SpecialFilter selectedNode, boolean getDataFromServer) {
        // A null node leaves the list unchanged. Otherwise the node is stored and the filter label
        // updated before filtering.
        if (selectedNode == null) return;
        this.selectedNode = selectedNode;
        updateFilterLabel(selectedNode);

        List<Lesson> filteredLessonList = new ArrayList<>();

        // For chargeType 1 or 2 the node's label changes but every lesson is shown, without
        // filtering.
        if (chargeType == 1 || chargeType == 2) {
            showListOnUi(getDataFromServer, special.course.lessons);
            return;
        }

        // Filters the course lessons on an io thread into filteredLessonList. doOnComplete runs
        // after every onNext has added its lesson, so the list is complete when it is shown.
        filterDisposable = Observable
                .fromIterable(special.course.lessons)
                .filter((Lesson lesson) -> matchesFilter(lesson))
                .subscribeOn(Schedulers.io())
                .doOnComplete(() -> showListDelayed(getDataFromServer, filteredLessonList))
                .subscribe(filteredLessonList::add, ErrorLogger::log);
    }

    //在列表中同步选中的过滤器项
    private void syncFilterSelection(SpecialFilter newNode) {
        // Returns early when there are no filters, or when the node is already selected, so
        // reselecting a node keeps the panel as it is.
        if (special.course.filters == null || newNode.selected) return;
        for (SpecialFilter s : special.course.filters) {
            // Exactly the filters matching the node's level, groupNo and subGroupNo are marked
            // selected, and all others are cleared.
            s.selected = s.level == newNode.level && s.subGroupNo == newNode.subGroupNo && s.groupNo == newNode.groupNo;
        }
        // Toggling here closes the panel after a tap inside it. When called while the panel is
        // hidden, it opens the panel instead.
        toggleFilterPanel();
        filterAdapter.setFilters(special.course.filters);
    }

    private boolean matchesFilter(Lesson lesson) {
        // A subGroupNo of Integer.MAX_VALUE selects a whole group. For example, node (2, MAX)
        // matches every lesson in group 2, while node (2, 3) matches only lessons with groupNo 2
        // and subGroupNo 3.
        return selectedNode.subGroupNo == Integer.MAX_VALUE
                ? lesson.groupNo == selectedNode.groupNo
                : lesson.groupNo == selectedNode.groupNo && lesson.subGroupNo == selectedNode.subGroupNo;
    }

    @SuppressLint("CheckResult")
    private void loadFilterData(boolean getDataFromServer) {
        // Both lessons and filters must be present, or the list is left unchanged.
        if (special.course.lessons == null || special.course.lessons.isEmpty()) return;
        if (special.course.filters == null || special.course.filters.isEmpty()) return;

        SpecialFilter filter = null;

        // On a local reload, a saved node that is still among the filters, as judged by contains,
        // is reused and marked. Otherwise the first filter already flagged selected is used. If
        // none is flagged, filter stays null and loadFilteredBooks does nothing.
        if (!getDataFromServer && selectedNode != null && special.course.filters.contains(selectedNode)) {
            filter = selectedNode;
            syncFilterSelection(filter);
            filterAdapter.setFilters(special.course.filters);
        } else {
            //load filters on UI
            filterAdapter.setFilters(special.course.filters);
            for (SpecialFilter s : special.course.filters) {
                if (s.selected) {
                    filter = s;
                    break;
                }
            }
        }

        loadFilteredBooks(filter, getDataFromServer);
    }

    private void updateFilterLabel(SpecialFilter selectedNode) {
        String s;
        // Group nodes show one label with the group number, and subgroup nodes show another with
        // both numbers.
        if (selectedNode.subGroupNo == Integer.MAX_VALUE) {
            s = getString(R.string.sts_11038, selectedNode.groupNo);
            TextViewUtils.setText(tvFilter, s);
        } else {
            s = getString(R.string.sts_11039, selectedNode.groupNo, selectedNode.subGroupNo);
            TextViewUtils.setText(tvFilter, s);
        }
    }

    private void updateGpsButton(final boolean getDataFromServer) {
        if (btnGPS == null) return;

        // The button is pushed off screen unless the menu is open, a lesson is playing and the map
        // exists.
        if (menuState != 1 || detailAdapter == null || playingLessonId == -1 || lessonPositionMap == null) {
            btnGPS.setTranslationX(gpsWidth);
            return;
        }
        // A playing lesson missing from the filtered list also hides the button.
        int position = lessonPositionMap.get(playingLessonId, -1);
        if (position == -1) {
            btnGPS.setTranslationX(gpsWidth);
            return;
        }

        int fv = layoutManager.findFirstVisibleItemPosition();
        int lv = layoutManager.findLastVisibleItemPosition();
        boolean needShowButton;
        // The button is needed when the playing row is outside the visible range. For example,
        // with rows 3 to 9 visible, position 12 needs it.
        needShowButton = position < fv || position > lv;

        View view = null;
        if (layoutManager != null) {
            view = layoutManager.findViewByPosition(position);
        }

        if (view != null) {
            int[] loc = new int[2];
            view.getLocationInWindow(loc);
            int localY = loc[1];

            // A row the layout manager still holds but whose window y lies below the screen height
            // also counts as off screen.
            if (localY > screenHeight) {
                needShowButton = true;
            }
        }

        if (needShowButton) {
            // When needed, the button is brought to translationX 0 so it is visible. When not
            // needed, it is moved to gpsWidth.
            postHideGps(getDataFromServer);
        } else {
            postShowGps(getDataFromServer);
        }
    }

    private void saveLessonMap(CompletableEmitter emitter) {
        // Runs on an io thread from reloadLessons and replaces the map field as a whole before
        // signalling completion.
        lessonPositionMap = buildLessonPositionMap();
        emitter.onComplete();
    }

    private void applyPlaybackState(PlaybackEvent event, CompletableEmitter emitter) {
        // On play start, the course's current lesson and playingLessonId both take the event's
        // lesson number, which is also the map's key. The first playing lesson is then cleared and
        // the lesson with the matching number is marked playing.
        if (event.isPlayStart()) {
            if (event.lesson != null && special != null && special.course != null) {
                special.course.currentLessonNo = event.lesson.lessonNo;
                playingLessonId = special.course.currentLessonNo;
                for (Lesson lesson : special.course.lessons) {
                    if (lesson.isPlaying()) {
                        lesson.playState = 0;
                        break;
                    }
                }
                for (Lesson lesson : special.course.lessons) {
                    if (lesson.lessonNo == event.lesson.lessonNo) {
                        lesson.playState = 1;
                        break;
                    }
                }
            }
        } else if (event.isPlayStop() && special != null && special.course != null) {
            // On stop, only the first lesson marked playing is cleared.
            for (Lesson lesson : special.course.lessons) {
                if (lesson.isPlaying()) {
                    lesson.playState = 0;
                    break;
                }
            }
        }
        // Completes in every case, so refreshDetailList runs even when the event matched no
        // branch.
        emitter.onComplete();
    }

    private SparseIntArray buildLessonPositionMap() {
        // Keys are lesson numbers and values are adapter rows. If two rows share a number the
        // later row wins, and an empty or missing list gives null.
        if (detailAdapter != null) {
            List<Lesson> list = detailAdapter.getLessons();
            if (CollectionUtil.isNotEmpty(list)) {
                SparseIntArray map = new SparseIntArray();
                for (int i = 0; i < list.size(); i++) {
                    map.put(list.get(i).lessonNo, i);
                }
                return map;
            }
        }
        return null;
    }

    private void postShowGps(boolean getDataFromServer) {
        // With getDataFromServer true the button jumps straight off screen, and otherwise it
        // animates out. Posting defers the change until the button's next UI pass.
        if (getDataFromServer) {
            btnGPS.post(this::hideGpsButtonNow);
        } else {
            btnGPS.post(this::hideGpsButton);
        }
    }

    private void postHideGps(boolean getDataFromServer) {
        // With getDataFromServer true the button snaps into view, and otherwise it animates in,
        // again posted to the button's next UI pass.
        if (getDataFromServer) {
            btnGPS.post(this::snapGpsButtonShown);
        } else {
            btnGPS.post(this::showGpsButton);
        }
    }
}
