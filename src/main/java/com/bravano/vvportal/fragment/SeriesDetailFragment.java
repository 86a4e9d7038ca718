/*
 * Shows the detail of one series in a grid list, with a title bar and two action buttons.
 * loadDetail hands the server response to DetailRequest.dispatchResult with volleyTag and flag 21.
 * The page then takes its results from broadcasts whose action ends in volleyTag, and
 * DetailReceiver turns them into detailData and a redraw through refreshDetail. The same receiver
 * reacts to login, logout, collection, payment and viewer-exit broadcasts by changing
 * detailData.mode, reloading at once, or marking a reload for later. volleyTag also keys request
 * cancellation, so it is built in onCreate before the receiver registers and is kept in the saved
 * state along with detailData.
 */
package com.bravano.vvportal.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.callback.MicroLibActivityCallback;
import com.bravano.vvportal.callback.SeriesCallback;
import com.bravano.vvportal.fragment.dialog.PayFragment.PayDialogCallback;
import com.bravano.vvportal.constants.BookTypes;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.customview.commontitlebar.TitleClickListener;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.entity.PeriodGoods;
import com.bravano.vvportal.entity.SeriesDetailData;
import com.bravano.vvportal.multimedia.video.TouchHelperView;
import com.bravano.vvportal.network.DataCallback;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.personal.PersonalPageActivity;
import com.bravano.vvportal.recyclerview.adapter.DetailAdapter;
import com.bravano.vvportal.recyclerview.viewholder.BookItemViewHolder;
import com.bravano.vvportal.server.request.DetailRequest;
import com.bravano.vvportal.server.request.ShareHelper;
import com.bravano.vvportal.util.BroadcastRegistry;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.util.TextViewUtils;

import java.util.Map;

/**
 * Acts as the click listener for its own empty view and buttons, and as the item listener handed
 * to DetailAdapter.
 */
public class SeriesDetailFragment extends BaseFragment implements View.OnClickListener, BookItemViewHolder.ItemClickListener {

    /**
     * Host activity, set in onAttachContext and cleared in onDetach; clicks use it for toasts, the
     * login page, buying and opening a series.
     */
    private PersonalPageActivity activity;
    /**
     * Suffix of every tag-specific broadcast action this page waits for, and the key under which
     * onDestroy cancels its requests.
     */
    private String volleyTag;
    private Handler handler;
    private DetailReceiver receiver;
    private Unbinder unbinder;

    private static final String EXTRA_ID = "id";
    private static final String EXTRA_COMPANY_ID = "company_id";
    private static final String EXTRA_IDENTIFIER = "identifier";
    private static final String EXTRA_COMPANY_IDENTIFIER = "company_identifier";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TAG = "tag";

    private static final String KEY_DETAIL_ITEM_ID = "KEY_DETAIL_ITEM_ID";
    private static final String KEY_DETAIL_PERIOD_GOODS = "KEY_DETAIL_PERIOD_GOODS";
    private static final String KEY_DETAIL_OBJ = "KEY_DETAIL_OBJ";

    private static final String EXTRA_FRAGMENT_TAG = "KEY_FRAG_VOLLEY_TAG";

    /**
     * Set to 0 by setPurchasedButton and to 2 by setBuyButton; onButtonClick buys on 2 and opens
     * the series on any other value, so before the buttons are first set up it holds 0.
     */
    private int rightButtonMode;
    /**
     * Holds -1 when the fragment has no arguments; onCreateView then neither loads nor renders a
     * detail.
     */
    private int seriesId;
    private int companyId;
    private String identifier;
    private String companyIdentifier;
    private String title;
    /**
     * The view that addToCollection disabled while its request runs; cleared in onDestroy.
     */
    private View pendingClickView;

    private int spanCount;
    @BindView(R.id.touch_layer_series_detail)
    public TouchHelperView mTouchLayer;

    private DetailAdapter adapter;

    private void reloadData() {
        loadDetail(true);
    }

    private RecyclerView recyclerView;

    private void setupRecycler() {
        updateTitle();
        // A phone gets one column; a tablet gets 3 in landscape and 2 in portrait.
        spanCount = 1;
        if (ScreenUtil.isTablet()) {
            spanCount = ScreenUtil.isLandscape() ? 3 : 2;
        }
        GridLayoutManager glm = new GridLayoutManager(activity, spanCount);
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items of view type 0 take the whole row; with spanCount 3 a type-0 item uses all
                // 3 spans, and the other items sit three to a row.
                if (adapter.getItemViewType(position) == 0)
                    return spanCount;
                return 1;
            }
        });
        // The adapter is created after the lookup that reads it, which works because the lookup
        // first runs during layout; seriesCallback must already be set through setCallbacks.
        adapter = new DetailAdapter(activity, null, seriesCallback, this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(glm);
        recyclerView.setAdapter(adapter);
        // Needs mTouchLayer, which ButterKnife.bind fills in onCreateView before this runs.
        bindTouchCallback();
    }

    private SuperTitleBar titleBar;

    private View emptyView;
    private View buttonGroup;
    private TextView rightButton, leftButton;
    /**
     * Set when a payment broadcast asks for a later reload; the next quit_viewer broadcast reloads
     * once and clears it.
     */
    private boolean hasPendingReload;

    private void bindClicks() {
        emptyView.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);

        titleBar.setTitleClickListener(new TitleClickListener() {
            @Override
            public void onBackClick() {
                // microLibCallback comes from setCallbacks, so that call must happen before the
                // back button is pressed.
                microLibCallback.onBack();
            }

            @Override
            public void onShareClick() {
                // Share does nothing until a detail has been loaded or restored.
                if (detailData != null && detailData.series != null) {
                    ShareHelper.share(getActivity().getSupportFragmentManager(), detailData.series);
                }
            }
        });
    }

    private void handleWorkerResult(Intent intent) {
        SeriesDetailData data = (SeriesDetailData) intent.getSerializableExtra("KEY_WORKER_DATA");

        // Only resultCode 1 is applied; any other code leaves detailData and the page unchanged.
        if (data.resultCode == 1) {
            detailData = data;
            // A page opened without a title (a scanned code) takes the series' name.
            if (TextUtils.isEmpty(title)) {
                title = data.series.name;
                updateTitle();
            }
            refreshDetail();
        }
    }

    /**
     * tag seeds volleyTag, so instances built with different tags listen for different broadcast
     * actions.
     */
    public static SeriesDetailFragment newInstance(int id, String identifier, int useCompanyId, String companyIdentifier, String title, long tag) {
        SeriesDetailFragment fragment = new SeriesDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_ID, id);
        bundle.putInt(EXTRA_COMPANY_ID, useCompanyId);
        bundle.putString(EXTRA_IDENTIFIER, identifier);
        bundle.putString(EXTRA_COMPANY_IDENTIFIER, companyIdentifier);
        bundle.putString(EXTRA_TITLE, title);
        bundle.putLong(EXTRA_TAG, tag);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void readArguments(Bundle savedInstanceState) {
        Bundle bundle;
        if ((bundle = getArguments()) != null) {
            seriesId = bundle.getInt(EXTRA_ID);
            companyId = bundle.getInt(EXTRA_COMPANY_ID);
            identifier = bundle.getString(EXTRA_IDENTIFIER);
            companyIdentifier = bundle.getString(EXTRA_COMPANY_IDENTIFIER);
            title = bundle.getString(EXTRA_TITLE);
        } else {
            // In this case companyId stays 0 and companyIdentifier stays null.
            seriesId = -1;
            identifier = "";
            title = "";
        }

        if (savedInstanceState == null) {
            // For example, tag 42 gives SeriesDetailFragment42, and the load result then arrives
            // as detail_successSeriesDetailFragment42; with no arguments, the current time in
            // milliseconds takes the tag's place.
            volleyTag = getClass().getSimpleName() + (bundle == null ? System.currentTimeMillis() : bundle.getLong(EXTRA_TAG));
        } else {
            // A recreated fragment reuses the saved tag, so the actions it listens for stay the
            // same.
            volleyTag = savedInstanceState.getString(EXTRA_FRAGMENT_TAG);
        }

        // onDestroy removes this handler's callbacks, so onCreate must have run before the
        // fragment is destroyed.
        handler = new Handler();
    }

    private void bindViews(View view) {
        recyclerView = view.findViewById(R.id.rv_series_detail);
        emptyView = view.findViewById(R.id.rl_book_detail_cry);
        titleBar = view.findViewById(R.id.stb_series_detail);
        buttonGroup = view.findViewById(R.id.rl_series_detail_btn_group);
        rightButton = view.findViewById(R.id.btn_series_detail_right);
        leftButton = view.findViewById(R.id.btn_series_detail_left);
    }

    /**
     * Handles the broadcasts in registerReceiver's filter; it is registered in onCreate and
     * unregistered in onDestroy.
     */
    class DetailReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            // 21 marks a detail load, the flag loadDetail passes to dispatchResult, and 22 marks a
            // collection add, the flag addToCollection passes; the value is -1 when the extra is
            // absent, which matches neither.
            int workerKey = intent.getIntExtra("KEY_WORKER_FLAG", -1);
            if (action.equals("detail_success" + volleyTag)) {
                if (workerKey == 21) {
                    handleWorkerResult(intent);
                } else if (workerKey == 22) {
                    addCollectionSuccess(intent);
                }
            } else if (action.equals("detail_fail" + volleyTag)) {
                if (workerKey == 21) {
                    // A failed load shows the empty view, which is also the retry target in
                    // onClick.
                    showLoadingState();
                } else if (workerKey == 22) {
                    addCollectionFail(intent);
                }
            } else if (action.equals("action_login_success") ||
                       action.equals("action_logout_success")) {
                // The member has changed, so the detail is fetched again for the new user id.
                reloadData();
            } else if (action.equals("series_detail_del_coll_success")) {
                int sourceId = intent.getIntExtra(KEY_DETAIL_ITEM_ID, -1);
                // Only broadcasts about the loaded series count; sourceId is -1 when the extra is
                // missing.
                if (detailData != null && sourceId == detailData.series.id)
                    setCollectionState(0);

            } else if (action.equals("series_detail_add_coll_success")) {
                int sourceId = intent.getIntExtra(KEY_DETAIL_ITEM_ID, -1);
                if (detailData != null && sourceId == detailData.series.id)
                    setCollectionState(1);

            } else if (action.equals("series_pay_success")) {
                int sourceId = intent.getIntExtra(KEY_DETAIL_ITEM_ID, -1);
                PeriodGoods periodGoods = (PeriodGoods) intent.getSerializableExtra(KEY_DETAIL_PERIOD_GOODS);
                if (detailData != null && sourceId == detailData.series.id)
                    onPeriodPaid(periodGoods);

            } else if (action.equals("pay_frag_get_series_success")) {
                SeriesDetailData data = (SeriesDetailData) intent.getSerializableExtra("KEY_WORKER_DATA");
                if (data == null)
                    return;

                // Compared with the seriesId argument rather than with detailData, so this works
                // even before the detail has loaded.
                if (data.series.id != seriesId) return;
                else
                    handlePayDoneEvent(intent);
            } else if (action.equals("has_got_purchase")) {
                // Reloads with showLoading false, which is passed through to dispatchResult.
                loadDetail(false);
            } else if (action.equals("quit_viewer")) {
                if (hasPendingReload) {
                    reloadData();
                    hasPendingReload = false;
                }
            }
        }

        private void handlePayDoneEvent(Intent intent) {
            // true reloads now; false defers the reload to the next quit_viewer broadcast.
            boolean isReload = intent.getBooleanExtra("KEY_WORKER_DATA_2", false);
            if (isReload) {
                reloadData();
            } else {
                hasPendingReload = true;
            }
        }
    }

    private void onPeriodPaid(final PeriodGoods periodGoods) {
        // mode 1 shows the add-to-shelf button as unclickable, and the title becomes the series
        // name even when a title was passed in.
        detailData.mode = 1;
        title = detailData.series.name;
        updateTitle();
        refreshDetail();
    }

    private void setCollectionState(int state) {
        detailData.mode = state;
        refreshDetail();
    }

    private void registerReceiver() {
        // volleyTag must already be set, so onCreate calls readArguments before this method.
        receiver = new DetailReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("detail_success" + volleyTag);
        filter.addAction("detail_fail" + volleyTag);
        filter.addAction("action_login_success");
        filter.addAction("action_logout_success");
        filter.addAction("series_detail_del_coll_success");
        filter.addAction("series_detail_add_coll_success");
        filter.addAction("pay_frag_get_series_success");
        filter.addAction("series_pay_success");
        filter.addAction("has_got_purchase");
        filter.addAction("quit_viewer");
        BroadcastRegistry.register(receiver, filter);
    }

    private void loadDetail(final boolean showLoading) {
        // Without a network or a signed-in member, no request is made and the empty view is shown.
        if (NetworkUtil.isNetworkAvailable() && MyApplication.instance.member != null) {
            // Captured when the request starts, so the result is dispatched for the member who
            // asked for it.
            final int u_id = MyApplication.instance.member.id;
            DetailRequest.requestDetail(false, seriesId, identifier, companyId, companyIdentifier, volleyTag, new DataCallback() {
                @Override
                public void onSuccess(String rsp, Map<String, String> headers) {
                    DetailRequest.dispatchResult(volleyTag, 21, rsp, u_id, showLoading);
                }

                @Override
                public void onError(Throwable throwable) {
                    // A request error shows the empty view, as a failure broadcast does.
                    showLoadingState();
                }
            });
        } else
            showLoadingState();
    }

    /**
     * Makes the empty view visible; it stays visible until a detail renders or the user taps it.
     */
    private void showLoadingState() {
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Null until the first successful load or a restore; the collection and payment branches of
     * the receiver check it before reading the series.
     */
    private SeriesDetailData detailData;

    private void refreshDetail() {
        if (detailData == null) {
            showLoadingState();
        } else {
            emptyView.setVisibility(View.GONE);
            adapter.setData(detailData);
            updateButtons(getResources());
        }
    }

    private void updateButtons(Resources resources) {
        // Both type checks must pass for the buttons to show; otherwise the whole button group is
        // hidden.
        if (BookTypes.isSeriesType(detailData.series.sourceType) && BookTypes.isPurchaseType(detailData.series.bookType)) {
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);

            updateAddShelfButton(resources);
            // purchased picks the right button: the open state when the series is bought, the buy
            // state otherwise.
            if (detailData.series.purchased) {
                setPurchasedButton(resources);
            } else {
                setBuyButton(resources);
            }
        } else {
            showEmptyState();
        }
    }

    private void showEmptyState() {
        if (TextUtils.isEmpty(detailData.message)) {
            ScreenUtil.isTablet();
        }
        buttonGroup.setVisibility(View.GONE);
    }

    private void updateAddShelfButton(Resources resources) {
        // mode 1 makes the left button unclickable, with the disabled text and colour; any other
        // mode makes it clickable.
        if (detailData.mode == 1)
            setAddShelfDisabled(resources);
        else
            setAddShelfEnabled(resources);
    }

    private void updateTitle() {
        titleBar.setTitle(title);
    }

    private void setAddShelfDisabled(Resources resources) {
        leftButton.setClickable(false);
        TextViewUtils.setText(leftButton, resources.getString(R.string.sts_11025));
        leftButton.setTextColor(resources.getColor(R.color.book_detail_has_add_bookshelf_text));
    }

    private void setAddShelfEnabled(Resources resources) {
        leftButton.setClickable(true);
        TextViewUtils.setText(leftButton, resources.getString(R.string.s1001));
        leftButton.setTextColor(resources.getColor(R.color.book_detail_add_bookshelf_text));
    }

    private void setPurchasedButton(Resources resources) {
        rightButton.setBackground(resources.getDrawable(R.drawable.bg_corner_goods_detail_btn_right_green));
        TextViewUtils.setText(rightButton, resources.getString(R.string.sts_11036));
        rightButtonMode = 0;
    }

    private void setBuyButton(Resources resources) {
        // Course-type series get their own buy label.
        if (detailData != null && BookTypes.isCourseType(detailData.series.bookType)) {
            TextViewUtils.setText(rightButton, resources.getString(R.string.sts_13047));
        } else {
            TextViewUtils.setText(rightButton, resources.getString(R.string.sts_13011));
        }
        rightButton.setBackground(resources.getDrawable(R.drawable.bg_corner_goods_detail_btn_right_orange));
        rightButtonMode = 2;
    }

    private void unregisterReceiver() {
        BroadcastRegistry.unregister(receiver);
    }

    private void restoreDetail(Bundle savedInstanceState) {
        // detailData is restored before onCreateView decides between loading and rendering.
        if (savedInstanceState != null) {
            detailData = (SeriesDetailData) savedInstanceState.getSerializable(KEY_DETAIL_OBJ);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels this page's requests by tag and stops listening for its broadcasts.
        MyApplication.instance.cancelRequests(volleyTag);
        unregisterReceiver();
        pendingClickView = null;
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_series_detail, container, false);
        // Must come before setupRecycler, whose bindTouchCallback uses mTouchLayer.
        unbinder = ButterKnife.bind(this, v);
        restoreDetail(savedInstanceState);
        // Must come before setupRecycler and bindClicks, which use these views.
        bindViews(v);
        setupRecycler();
        bindClicks();

        if (seriesId != -1) {
            titleBar.setShareVisible(false);
            // A first creation fetches the detail; a recreation renders the saved detailData
            // without a request, or shows the empty view if none was saved.
            if (savedInstanceState == null)
                loadDetail(true);
            else
                refreshDetail();
        }

        v.setOnTouchListener((view, motionEvent) -> consumeTouch(view, motionEvent));

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments(savedInstanceState);
        registerReceiver();
    }

    /**
     * tag is rightButtonMode; the open branch reads the detailData field, not the data argument.
     */
    public void onButtonClick(View view, SeriesDetailData data, int tag) {
        if (tag == 2) {
            onBuyClick();
        } else {
            activity.openSeries(detailData.series.id, detailData.series.purchased, detailData.series.identifier, detailData.series.companyId, detailData.series.companyIdentifier);
        }
    }

    /**
     * Must be called before onCreateView, because setupRecycler hands seriesCallback to the
     * adapter.
     */
    public void setCallbacks(SeriesCallback seriesCallback, PayDialogCallback seriesPayCallback, MicroLibActivityCallback microLibActivityCallback) {
        this.seriesCallback = seriesCallback;
        this.payCallback = seriesPayCallback;
        this.microLibCallback = microLibActivityCallback;
    }

    @Override
    protected void onAttachContext(Context context) {
        // The host must be a PersonalPageActivity, or this cast throws ClassCastException.
        activity = (PersonalPageActivity) getActivity();
    }

    // Swallows every touch so it does not reach the views underneath this fragment.
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    public void addToCollection(View view) {
        if (MyApplication.instance.member != null) {

            // The button stays disabled after a successful add and is re-enabled only by
            // addCollectionFail.
            pendingClickView = view;
            view.setClickable(false);
            final int u_id = MyApplication.instance.member.id;
            // Flag 22 routes the answer back through DetailReceiver to addCollectionSuccess or
            // addCollectionFail.
            DetailRequest.addCollection(volleyTag, 22, u_id, seriesId, 2, detailData.series.companyId, detailData.series.companyIdentifier, detailData.series.identifier, true);
        }
    }

    private void addCollectionSuccess(Intent intent) {
        // IS_ADD defaults to true, so a missing extra is treated as an add.
        boolean isAdd = intent.getBooleanExtra("IS_ADD", true);
        if (isAdd) {
            activity.showToast(R.string.sts_11018);
        }
    }

    private void addCollectionFail(Intent intent) {
        boolean isAdd = intent.getBooleanExtra("IS_ADD", true);
        if (isAdd) {
            activity.showToast(R.string.sts_11019);
            if (pendingClickView != null) {
                pendingClickView.setClickable(true);
            }
        }
    }

    private SeriesCallback seriesCallback;
    private PayDialogCallback payCallback;
    private MicroLibActivityCallback microLibCallback;

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved with volleyTag so that a recreated fragment renders this detail and keeps its
        // broadcast actions.
        outState.putSerializable(KEY_DETAIL_OBJ, detailData);
        outState.putString(EXTRA_FRAGMENT_TAG, volleyTag);
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are ignored.
        if (ClickUtils.isFastClick()) return;

        int i = v.getId();
        if (i == R.id.rl_book_detail_cry) {
            // Retry from the empty view: with a network it hides the view and loads again; without
            // one it opens the login page.
            if (NetworkUtil.isNetworkAvailable()) {
                activity.showToast(R.string.sts_14036);
                emptyView.setVisibility(View.GONE);
                loadDetail(true);
            } else {
                activity.showLoginPage();
            }

        } else if (i == R.id.btn_series_detail_right) {
            onButtonClick(v, detailData, rightButtonMode);

        } else if (i == R.id.btn_series_detail_left) {
            addToCollection(v);
        }
    }

    private void onBuyClick() {
        // Buying needs a network; without one the login page opens instead.
        if (NetworkUtil.isNetworkAvailable())
            activity.buyBook(detailData.series, "");
        else
            activity.showLoginPage();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The pager is locked while a touch is in progress, so drags inside this screen do not switch
     * pages. (Its host here, PersonalPageActivity, has no pager, so the check is made on the
     * object, as for the channel "more" page.)
     */
    private void bindTouchCallback() {
        mTouchLayer.setCallback(new TouchHelperView.Callback() {
            @Override
            public void onTouchStart() {
                if ((Object) activity instanceof BookStoreActivity) {
                    ((BookStoreActivity) (Object) activity).lockPager();
                }
            }

            @Override
            public void onTouchEnd() {
                if ((Object) activity instanceof BookStoreActivity) {
                    ((BookStoreActivity) (Object) activity).unlockPager();
                }
            }
        });
    }

}
