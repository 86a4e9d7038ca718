/*
 * Shows one micro library item: a title and optional intro in a collapsing header, and the item's
 * content rendered as HTML in a WebView inside a NestedScrollView. On view creation it lays out
 * the header, builds the WebView, registers on EventBus and requests the item detail on the
 * application's executor. A matching ItemDetailEvent replaces the item and reloads the HTML, which
 * is built on a computation thread and loaded on the main thread; ItemFavEvent updates only the
 * favourite icon. The host activity must be a MicroLibActivity that also implements
 * ItemDetailCallback, which receives favourite and return clicks.
 */
package com.bravano.vvportal.microlib.detail;


import io.reactivex.ObservableEmitter;


import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.material.appbar.AppBarLayout;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.microlib.event.ItemDetailEvent;
import com.bravano.vvportal.microlib.event.ItemFavEvent;
import com.bravano.vvportal.microlib.event.SearchClickEvent;
import com.bravano.vvportal.microlib.model.MicroLibItem;
import com.bravano.vvportal.microlib.model.MicroLibItemContent;
import com.bravano.vvportal.network.CateCache;
import com.bravano.vvportal.network.DataCallback;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.util.TextViewUtils;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.web.WebViewUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * Retained across configuration changes, so item and the callbacks keep their values while the
 * view is rebuilt.
 */
public class MicroLibItemDetailFragment extends BaseFragment {

    // item handed over from newInstance to the created fragment
    private static MicroLibItem pendingItem;

    /**
     * Set in onAttachContext; bindActions and the detail request read its theme colour, book ids
     * and failure hook, so it must be attached before the view is created.
     */
    private MicroLibActivity activity;

    @BindView(R.id.container_item_detail_webview)
    NestedScrollView containerWebView;
    @BindView(R.id.abl_micro_lib_item)
    AppBarLayout appBarLayout;

    @BindView(R.id.btn_ml_btt)
    View btnBTT;
    @BindView(R.id.micro_lib_item_detail_title)
    TextView tvTitle;
    @BindView(R.id.micro_lib_item_detail_desc)
    TextView tvIntro;

    @BindView(R.id.tv_micro_lib_item_detail)
    TextView tvFakeSearchBar;
    @BindView(R.id.btn_micro_lib_item_detail_return)
    View btnReturn;
    @BindView(R.id.group_micro_lib_item_detail)
    View groupTitle;
    @BindView(R.id.btn_micro_lib_item_detail_share)
    View btnShare;
    @BindView(R.id.btn_micro_lib_item_detail_fav)
    ImageView btnFav;

    private MicroLibItem item;
    private ItemDetailCallback callback;
    /**
     * Tracks the latest HTML build so onDestroyView can stop it before the WebView is torn down.
     */
    private io.reactivex.disposables.Disposable loadDisposable;
    /**
     * Filled in initWebView; the back-to-top button appears once the scroll offset passes three
     * times this value.
     */
    private int screenHeight;
    private Unbinder unbinder;
    private Handler handler;
    private WebView webView;

    /**
     * The args Bundle stays empty; the item is set on the fragment itself.
     */
    public static MicroLibItemDetailFragment newInstance(MicroLibItem item) {
        // The item is stored both on the new instance and in the static field, so onCreate can
        // still find it when item is null on the instance that gets created.
        Bundle args = new Bundle();
        pendingItem = item;
        MicroLibItemDetailFragment fragment = new MicroLibItemDetailFragment();
        fragment.item = item;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        // clearWebView nulls the field after destroying it, so the earlier call in onDestroyView
        // makes this one a no-op.
        clearWebView();
        super.onDestroy();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_micro_lib_item_detail, container, false);
        unbinder = ButterKnife.bind(this, v);

        btnShare.setVisibility(View.GONE);
        handler = new Handler();
        // Must come after binding, since it reads views such as appBarLayout and containerWebView
        // and the item's title.
        initWebView();
        // Paired with the unregister in onDestroyView; both run once per view, so the fragment
        // never registers twice.
        EventBus.getDefault().register(this);
        // Only starts the request; the result is applied later in onItemDetalData, on the main
        // thread.
        fetchInBackground();

        v.setOnTouchListener((view, motionEvent) -> consumeTouch(view, motionEvent));

        return v;
    }

    // swallow every touch so it does not reach the views below this fragment
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only falls back when the instance was not built through newInstance; after a retained
        // rebuild item already holds the last value.
        if (item == null) {
            item = pendingItem;
        }
        setRetainInstance(true);
    }

    @Override
    protected void onAttachContext(Context context) {
        // Both casts fail with ClassCastException if the host is not a MicroLibActivity
        // implementing ItemDetailCallback.
        activity = (MicroLibActivity) getActivity();
        callback = (ItemDetailCallback) getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Disposing first keeps loadHtml from running against a WebView that clearWebView is about
        // to destroy.
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        // Drops any pending scrollToTop before unbind nulls the views it uses.
        handler.removeCallbacksAndMessages(null);
        clearWebView();
        unbinder.unbind();
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @OnClick(R.id.btn_ml_btt)
    public void onBackToTop() {
        // Posting runs the scroll after the current click is handled, not inside it.
        handler.post(() -> scrollToTop());
    }

    private void scrollToTop() {
        containerWebView.scrollTo(0, 0);
        // Expanding the app bar as well as scrolling to 0 brings the header fully back into view.
        appBarLayout.setExpanded(true, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onItemDetalData(ItemDetailEvent e) {
        // Only successful events for the same item id and group id are taken, so details of other
        // items posted on the bus are ignored.
        if (e.success && e.item != null && e.item.id == item.id && e.item.groupId == item.groupId) {
            setItem(e.item);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onItemFavEvent(ItemFavEvent e) {
        // As for the detail event, the item id and the group id must both match.
        if (e.groupId == item.groupId && e.itemId == item.id) {
            // true is stored as 1 and false as 0; updateFavIcon treats any nonzero value as
            // favourited.
            item.favStatus = e.fav ? 1 : 0;
            updateFavIcon();
        }
    }

    /**
     * Implemented by the host activity; showItem is called on a favourite click and
     * onBackRequested on a return click.
     */
    public interface ItemDetailCallback {
        void showItem(MicroLibItem item);

        void onBackRequested();
    }

    private void setItem(MicroLibItem item) {
        // A null item is ignored and the current content is kept.
        if (item != null) {
            this.item = item;
            loadContent();
            updateFavIcon();
        }
    }

    private void updateFavIcon() {
        // The icon is made visible here, so it appears once an item has been applied through an
        // event.
        btnFav.setVisibility(View.VISIBLE);

        btnFav.setImageResource(item.favStatus == 0 ? R.mipmap.ic_fav_disable : R.mipmap.ic_fav_enable);
    }

    private void loadContent() {
        // With no content object nothing is loaded and the WebView keeps what it shows.
        MicroLibItemContent detail = item.getContent();
        if (detail != null) {
            // The HTML is built on a computation thread and delivered on the main thread, which
            // the WebView requires; errors go to ErrorLogger instead of crashing.
            loadDisposable = io.reactivex.Observable.create((io.reactivex.ObservableOnSubscribe<String>) emitter -> prepareContent(detail, emitter))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(html -> loadHtml(html), ErrorLogger::logError);
        }
    }

    private void loadHtml(String html) {
        // A null base URL and null history URL load the HTML as an in-memory UTF-8 document.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    private static void prepareContent(MicroLibItemContent detail, io.reactivex.ObservableEmitter<String> emitter) {
        // Emits nothing when the content or the built HTML is empty, so loadHtml is not called in
        // those cases.
        if (!TextUtils.isEmpty(detail.content)) {
            String html = WebViewUtils.buildHtml(detail.content);
            if (!TextUtils.isEmpty(html)) {
                emitter.onNext(html);
            }
        }
    }

    private void clearWebView() {
        if (webView != null) {
            WebViewUtils.destroyWebView(webView);
            webView = null;
        }
    }

    private void initWebView() {
        // Zero elevation removes the app bar shadow above the content.
        androidx.core.view.ViewCompat.setElevation(appBarLayout, 0.0F);
        updateTitleStyle();
        bindActions();

        webView = new ItemDetailWebView(getActivity());
        // WRAP_CONTENT height lets the WebView grow to its full content so the NestedScrollView
        // does the scrolling, which is why the WebView's own scroll bar and overscroll are turned
        // off below.
        containerWebView.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WebViewUtils.initWebViewSettings(webView);

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        // Sets the initial state of the back-to-top button before the scroll listener takes over.
        updateBackToTopVisibility(containerWebView.getScrollY());
        screenHeight = ScreenUtil.getScreenHeight();
        containerWebView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> onScrollChanged(v, scrollX, scrollY, oldScrollX, oldScrollY));
        // Loads whatever content the item already carries; the fetched detail may replace it later
        // through setItem.
        loadContent();
    }

    private void onScrollChanged(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        updateBackToTopVisibility(scrollY);
    }

    private void updateBackToTopVisibility(int scrollY) {
        // For example, with a screen height of 2000 px the button shows only after scrolling past
        // 6000 px.
        btnBTT.setVisibility(scrollY > screenHeight * 3 ? View.VISIBLE : View.GONE);
    }

    private void updateTitleStyle() {
        // 15 dp of side margin converted to pixels; the title width is the screen width minus this
        // on both sides.
        float space = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, ScreenUtil.getDisplayMetrics());
        int maxW = (int) (ScreenUtil.getScreenWidth() - 2 * space);
        // Tries 24, then 22, then 20 sp, keeping the first size whose second measured value is at
        // most 1; if all three are above 1 it falls back to 18 sp. For example, a title that
        // passes at 22 but not at 24 gets size 22.
        int[] raewArr  = ClickUtils.measureText(getActivity().getApplicationContext(), item.title, 24, 0, maxW, false);
        if (raewArr[1] > 1) {
            raewArr = ClickUtils.measureText(getActivity().getApplicationContext(), item.title, 22, 0, maxW, false);
            if (raewArr[1] > 1) {
                raewArr = ClickUtils.measureText(getActivity().getApplicationContext(), item.title, 20, 0, maxW, false);
                if (raewArr[1] > 1) {
                    tvTitle.setTextSize(18.0F);
                } else {
                    tvTitle.setTextSize(20.0F);
                }
            } else {
                tvTitle.setTextSize(22.0F);
            }
        } else {
            tvTitle.setTextSize(24.0F);
        }

        TextViewUtils.setText(tvTitle, item.title);

        // The intro appears only when the setting allows it and the intro has at least one part;
        // every other case hides it.
        if (item.setting != null && item.setting.isIntroEnabled() && item.intro != null &&
                item.intro.parts != null && !item.intro.parts.isEmpty()) {
            TextViewUtils.setText(tvIntro, item.intro.text.toString());
            tvIntro.setVisibility(View.VISIBLE);
        } else {
            tvIntro.setVisibility(View.GONE);
        }
    }

    private void bindActions() {
        groupTitle.setBackgroundColor(activity.themeColor);

        TextViewUtils.setText(tvFakeSearchBar, item.title);
        btnReturn.setOnClickListener(v -> onReturnClick(v));

        btnFav.setOnClickListener(v -> onFavClick(v));
    }

    private void onFavClick(View v) {
        // Rapid repeat taps are dropped so showItem is not called several times.
        if (ClickUtils.isFastClick()) {
            return;
        }

        callback.showItem(item);
    }

    @OnClick(R.id.tv_micro_lib_item_detail)
    public void onSearchClick() {
        EventBus.getDefault().post(new SearchClickEvent());
    }

    private void onReturnClick(View v) {
        callback.onBackRequested();
    }

    private void fetchInBackground() {
        // Runs the request off the main thread on the application's shared executor.
        MyApplication.instance.executorService.execute(() -> fetchItemDetail());
    }

    private void fetchItemDetail() {
        try {
            NetworkUtil.requestItemDetail(null, new DataCallback() {
                @Override
                public void onError(Throwable ex) {
                    activity.onLoadFailed();
                }

                @Override
                public void onSuccess(String json, Map<String, String> params) {
                    // Uses the current member id and the activity's book ids together with this
                    // fragment's item.
                    CateCache.parseItemDetail(json, item, MyApplication.instance.member.id, activity.bookId, activity.bookIdf);
                }
            }, String.valueOf(activity.bookId), item.libId, item.id);
        } catch (JSONException | UnsupportedEncodingException e) {
            // Errors raised while building the request end the same way as a failed request: the
            // activity's onLoadFailed is called.
            e.printStackTrace();
            activity.onLoadFailed();
        }
    }

}
