/*
 * Shows the signed-in member's promotion earnings: a header with balance, this month's income and
 * total income, and a month-grouped list of records whose current month label stays pinned as a
 * sticky header. Loading runs through checkLoadRemote, then either requestPromos (network refresh
 * into the database) or reloadData, and reloadData always rebuilds the screen from the database
 * through fetchData and updateSummaryViews. summary and stickyItems are written on an io thread
 * and read on the main thread, and they survive view recreation because the instance is retained.
 * Checkout sends a Weixin auth request; the result comes back through EventBus into onWXAuthEvent
 * and later onCheckoutEvent.
 */
package com.bravano.vvportal.promo;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.volley.toolbox.NetworkImageView;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.customview.StickyHeaderLayout;
import com.bravano.vvportal.customview.stickyitemdecoration.OnStickyChangeListener;
import com.bravano.vvportal.customview.stickyitemdecoration.StickyHeadContainer;
import com.bravano.vvportal.customview.stickyitemdecoration.StickyItemDecoration;
import com.bravano.vvportal.customview.stickyitemdecoration.StickyItemInfo;
import com.bravano.vvportal.database.helper.session.DbSession;
import com.bravano.vvportal.database.helper.session.DbSessionManager;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.event.PromoCheckoutEvent;
import com.bravano.vvportal.event.PromoDataEvent;
import com.bravano.vvportal.event.WXAuthEvent;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.fragment.dialog.PromoAlertDialog;
import com.bravano.vvportal.image.ImageLoader2;
import com.bravano.vvportal.callback.MicroLibActivityCallback;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.network.CateCache;
import com.bravano.vvportal.network.DataCallback;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.promo.dao.CustomerRecordDao;
import com.bravano.vvportal.promo.dao.PromoSummaryDao;
import com.bravano.vvportal.promo.dao.RecommendRecordDao;
import com.bravano.vvportal.promo.model.PromoInfo;
import com.bravano.vvportal.promo.model.PromoRecord;
import com.bravano.vvportal.promo.model.PromoSummary;
import com.bravano.vvportal.thirdparty.weixin.WeixinAuthUtil;
import com.bravano.vvportal.thirdparty.weixin.WeixinUtil;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.util.TextViewUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Retained across configuration changes (see onCreate), so the loaded data outlives each view;
 * every view access assumes onCreateView has bound the views and onDestroyView has not yet run.
 */
public class PromoFragment extends BaseFragment {
    /**
     * Divisor used only by addSummaryRow, where dividing by one with scale 2 rounds a sum to two
     * decimals.
     */
    BigDecimal one = new BigDecimal("1");
    /**
     * Always two decimals, e.g. 12.5 formats as 12.50 and 3 as 3.00. The record queries get their
     * own instance with this pattern, so list rows and summaries agree.
     */
    DecimalFormat priceFormat = new DecimalFormat("0.00");

    /**
     * The arguments bundle is empty; it is set so the fragment can be recreated through the
     * standard fragment constructor path.
     */
    public static PromoFragment newInstance() {
        Bundle args = new Bundle();

        PromoFragment fragment = new PromoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @BindView(R.id.pft_promo)
    PopupFragmentTitle pft;
    @BindView(R.id.rv_promo)
    RecyclerView rv;
    @BindView(R.id.srl_promo)
    RefreshLayout refreshLayout;
    @BindView(R.id.iv_promo_logo)
    NetworkImageView ivLogo;
    @BindView(R.id.tv_promo_checkout)
    View btnCheckout;
    @BindView(R.id.tv_promo_logo)
    TextView tvLogo;
    @BindView(R.id.tv_promo_balance)
    TextView tvBalance;
    @BindView(R.id.tv_promo_income_month)
    TextView tvIncomeMonth;
    @BindView(R.id.tv_promo_income_all)
    TextView tvIncomeAll;
    @BindView(R.id.shc_promo)
    StickyHeadContainer stickyHeadContainer;
    @BindView(R.id.sticky_header_promo)
    StickyHeaderLayout stickyHeaderLayout;
    @BindView(R.id.tv_promo_sticky_header_data)
    TextView tvStickyHeaderData;

    private BaseActivity2 activity;
    private PromoAdapter adapter;
    private Unbinder unbinder;
    /**
     * Written by fetchData on an io thread and by the checkout result parser; null until the first
     * database read finishes.
     */
    private PromoSummary summary;
    /**
     * Flat adapter rows built from the grouped records; non-null together with summary means there
     * is data to redraw without loading.
     */
    private List<StickyItemInfo<PromoInfo>> stickyItems;
    /**
     * Font size for the first line of each income label: 23sp in pixels, e.g. 46px when the
     * display's scaled density is 2.0.
     */
    private float textSizePx;
    private IWXAPI wxApi;
    /**
     * Read once in onCreate; when false wxApi stays null and checkout does nothing.
     */
    private boolean wxAvailable;
    private MicroLibActivityCallback pageListener;
    /**
     * Recreated in each onCreateView because onDestroyView disposes it, and a disposed
     * CompositeDisposable disposes anything added to it afterwards.
     */
    private CompositeDisposable disposables;

    /**
     * Binds views, sets up the list, then either redraws retained data or starts a load; the view
     * is created again after each onDestroyView while the instance is kept.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View bindView = inflater.inflate(R.layout.fragment_promo, container, false);
        unbinder = ButterKnife.bind(this, bindView);
        disposables = new CompositeDisposable();

        // swallow touches so they do not reach views underneath
        bindView.setOnTouchListener((v, event) -> true);

        // Must run after ButterKnife.bind, since it uses the bound views, and before the first
        // redraw, which needs the adapter.
        initViews();

        // Registered here and unregistered in onDestroyView(), so events are handled only while the views are
        // bound.
        EventBus.getDefault().register(this);

        // A recreated view of the retained instance reuses the data already read, so rotating the
        // screen does not trigger another load.
        if (stickyItems != null && summary != null) {
            updateSummaryViews();
        } else {
            loadData(false);
        }

        return bindView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Converted once here using the display metrics, not per redraw.
        textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 23, ScreenUtil.getDisplayMetrics());
        // Keeps summary, stickyItems and the Weixin handle alive when the activity is recreated.
        setRetainInstance(true);
        wxAvailable = WeixinUtil.isWeixinEnabled();
        if (wxAvailable) {
            // Registration is skipped entirely when Weixin is disabled, which is why every later
            // wxApi use is guarded by wxAvailable.
            wxApi = WXAPIFactory.createWXAPI(MyApplication.instance, "-1", true);
            wxApi.registerApp("-1");
        }
    }

    /**
     * isRefresh true always goes to the network; false lets the database decide. There is no
     * observeOn, so handleLoadState runs on the io thread, which is fine because both branches
     * hand work off themselves.
     */
    private void loadData(boolean isRefresh) {
        disposables.add(Observable.create((ObservableOnSubscribe<Boolean>) emitter -> checkLoadRemote(isRefresh, emitter))
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleLoadState, this::onLoadError));
    }

    /**
     * Static so it touches no fragment state off the main thread; the session is closed in finally
     * even if the staleness check throws.
     */
    private static void checkLoadRemote(boolean isRefresh, ObservableEmitter<Boolean> emitter) {
        DbSession session = DbSessionManager.getInstance().openSession();
        try {
            // A pull-to-refresh skips the staleness check and always requests remote data.
            emitter.onNext(isRefresh || NetworkUtil.needsUpdate(session, 10));
        } finally {
            DbSessionManager.getInstance().closeSession();
        }
    }

    private void handleLoadState(Boolean loadRemote) {
        if (loadRemote) {
            loadRemote();
        } else {
            reloadData();
        }
    }

    /**
     * If the staleness check fails, the screen still falls back to what is stored locally.
     */
    private void onLoadError(Throwable throwable) {
        reloadData();
    }

    @Override
    protected void onAttachContext(Context context) {
        activity = (BaseActivity2) getActivity();
    }

    public void setPageListener(MicroLibActivityCallback listener) {
        this.pageListener = listener;
    }

    /**
     * Sets up the member header, the list with its sticky month header, and pull-to-refresh.
     */
    private void initViews() {
        initHeader();

        ivLogo.setDefaultImageResId(R.mipmap.ic_member_head_def);
        ivLogo.setErrorImageResId(R.mipmap.ic_member_head_def);
        String logo = ImageLoader2.getMemberLogoUrl();
        ivLogo.setImageUrl(logo, MyApplication.instance.mImageLoader);

        String nickName = MyApplication.instance.member.nickName;
        // Long nicknames are cut to six characters plus an ellipsis, e.g. "ABCDEFGHI" becomes
        // "ABCDEF...".
        if (nickName.length() > 6) {
            nickName = nickName.substring(0, 6) + "...";
        }
        TextViewUtils.setText(tvLogo, nickName);

        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The container asks for data for whichever adapter position is pinned, and
        // bindStickyHeader fills its text from that row.
        stickyHeadContainer.setDataCallback(this::bindStickyHeader);
        StickyItemDecoration decoration = new StickyItemDecoration(stickyHeadContainer, 2);
        decoration.setOnStickyChangeListener(new OnStickyChangeListener() {
            @Override
            public void onInvisible() {
                // The null checks matter because these callbacks can fire after unbind has cleared
                // the field.
                if (stickyHeadContainer != null) {
                    stickyHeadContainer.reset();
                    stickyHeadContainer.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onScrollable(int position) {
                if (stickyHeadContainer != null) {
                    stickyHeadContainer.scrollChild(position);
                    stickyHeadContainer.setVisibility(View.VISIBLE);
                }
            }
        });
        rv.addItemDecoration(decoration);
        adapter = new PromoAdapter(getActivity());
        rv.setAdapter(adapter);

        // Pull-to-refresh forces a remote load through loadData(true).
        refreshLayout.setOnRefreshListener(this::onRefresh);
    }

    /**
     * Styles the title for the hosting activity and hides or shows the bookstore navigation bar as
     * the header folds and unfolds.
     */
    private void initHeader() {
        pft.setLightStyle(activity instanceof MicroLibActivity, activity.getPageThemeColor());
        pft.setPTFLis(this::onTitleClick);

        stickyHeaderLayout.setCallback(new StickyHeaderLayout.Callback() {
            @Override
            public void onHeaderFolded() {
                if ((Object) activity instanceof BookStoreActivity) {
                    ((BookStoreActivity) (Object) activity).hideNavigationBar();
                }
            }

            @Override
            public void onHeaderUnfolded() {
                if ((Object) activity instanceof BookStoreActivity) {
                    ((BookStoreActivity) (Object) activity).showNavigationBar();
                }
            }
        });
    }

    @OnClick(R.id.iv_promo_help)
    public void onHelpClick() {
        showHelpDialog();
    }

    /**
     * Checkout requires a balance of at least 10; below that only a toast is shown, and with
     * Weixin unavailable the tap has no effect.
     */
    @OnClick(R.id.tv_promo_checkout)
    public void onCheckoutClick() {
        if (summary.balance >= Double.valueOf("10")) {
            if (wxAvailable) {
                startCheckout();
            }
        } else {
            activity.showResultToast(R.string.s0059, false);
        }
    }

    private void showHelpDialog() {
        PromoAlertDialog.newInstance().show(getActivity().getSupportFragmentManager(), "ALERT_PROMO");
    }

    /**
     * Checks run in order: network, Weixin app installed, then fast-click filtering; only then is
     * the button disabled and the auth request sent.
     */
    private void startCheckout() {
        if (NetworkUtil.isNetworkAvailable()) {
            if (!wxApi.isWXAppInstalled()) {
                activity.showToast(R.string.sts_13053);
                return;
            }

            if (ClickUtils.isFastClick()) return;

            // Stays unclickable until showCheckoutSucceeded or showCheckoutFailed re-enables it,
            // blocking a second request while one is pending.
            btnCheckout.setClickable(false);
            WeixinAuthUtil.sendAuth(wxApi, 3);
        } else {
            activity.showNetworkError();
        }
    }

    private void onTitleClick() {
        pageListener.onFragmentClose();
    }

    private void onRefresh(RefreshLayout l) {
        loadData(true);
    }

    /**
     * Runs the request on the shared executor so the io thread from loadData is not held.
     */
    private void loadRemote() {
        MyApplication.instance.executorService.execute(this::requestPromos);
    }

    /**
     * Fetches records from the server and parses them into the database on the executor; every
     * failure path falls back to reloadData so the refresh still ends and local data is shown.
     */
    private void requestPromos() {
        if (NetworkUtil.isNetworkAvailable()) {
            try {
                NetworkUtil.requestPromoRecords(new DataCallback() {
                    @Override
                    public void onSuccess(final String url, final Map<String, String> header) {
                        // Parsing writes to the database, so it gets its own session, opened and
                        // closed on the executor thread that uses it.
                        MyApplication.instance.executorService.execute(() -> {
                            DbSession dbSess = DbSessionManager.getInstance().openSession();
                            try {
                                CateCache.parsePromoRecords(dbSess, url, header);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A parse failure still redraws from the stored data rather than
                                // leaving the refresh spinner running.
                                reloadData();
                            } finally {
                                DbSessionManager.getInstance().closeSession();
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        reloadData();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                reloadData();
            }
        } else {
            // The network error toast must be shown on the main thread, while this method runs on
            // the executor.
            disposables.add(AndroidSchedulers.mainThread().scheduleDirect(activity::showNetworkError));
            reloadData();
        }
    }

    /**
     * Reads the database through fetchData, then redraws through updateSummaryViews; errors are
     * logged and end the refresh.
     */
    private void reloadData() {
        // Database work happens on the io thread and the redraw on the main thread; adding to
        // disposables cancels a pending redraw when the view is destroyed.
        disposables.add(Completable.create(this::fetchData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateSummaryViews, e -> {
                    ErrorLogger.log(e);
                    refreshLayout.finishRefresh();
                }));
    }

    /**
     * Does nothing until both summary and stickyItems exist, so an early call before the first
     * read leaves the screen unchanged.
     */
    private void updateSummaryViews() {
        if (stickyItems != null && summary != null) {
            updateBalance();

            String totalIncomeMonth = getString(R.string.s0047, priceFormat.format(summary.monthIncome));
            SpannableStringBuilder sb = new SpannableStringBuilder(totalIncomeMonth);
            // The formatted text is expected to contain a newline; only the amount before it gets
            // the larger size, e.g. for 12.50 the span covers the characters up to the line break.
            sb.setSpan(new AbsoluteSizeSpan((int) textSizePx), 0, totalIncomeMonth.indexOf("\n"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvIncomeMonth.setText(sb);

            String totalIncome = getString(R.string.s0048, priceFormat.format(summary.totalIncome));
            SpannableStringBuilder sb2 = new SpannableStringBuilder(totalIncome);
            sb2.setSpan(new AbsoluteSizeSpan((int) textSizePx), 0, totalIncome.indexOf("\n"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvIncomeAll.setText(sb2);

            adapter.setData(stickyItems);
            btnCheckout.setVisibility(View.VISIBLE);
            // Ends the pull-to-refresh animation only after the new data is shown.
            refreshLayout.finishRefresh();
        }
    }

    /**
     * Reads the summary and both record sources in one database session, merges and sorts them,
     * then groups them into list rows; the session is closed in finally on success and error.
     */
    private void fetchData(CompletableEmitter emitter) {
        DbSession session = DbSessionManager.getInstance().openSession();
        try {
            summary = PromoSummaryDao.getInstance().querySummary(session, MyApplication.instance.member.id);

            // New formatter instances per call, because SimpleDateFormat and DecimalFormat are not
            // thread-safe and this runs on an io thread.
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年M月", Locale.getDefault());
            DecimalFormat recordFormat = new DecimalFormat("0.00");

            List<PromoRecord> list = RecommendRecordDao.getInstance().queryRecords(session, MyApplication.instance.member.id, sdf1, sdf2, recordFormat);
            // Recommendation and customer records are merged into one list before sorting, so the
            // months mix both kinds.
            list.addAll(CustomerRecordDao.getInstance().queryRecords(session, MyApplication.instance.member.id, sdf1, sdf2, recordFormat));
            // Grouping relies on this sort putting records of the same month next to each other; a
            // month split into two runs would get two summary rows.
            Collections.sort(list);

            List<PromoInfo> groupedList = groupRecords(list);

            stickyItems = toStickyItems(groupedList);

            // onComplete is what triggers updateSummaryViews, which then reads the fields assigned
            // above.
            emitter.onComplete();
        } catch (Exception e) {
            e.printStackTrace();
            emitter.tryOnError(e);
        } finally {
            DbSessionManager.getInstance().closeSession();
        }
    }

    // groups the sorted records by month, each group led by a summary row
    private List<PromoInfo> groupRecords(List<PromoRecord> list) {
        // Example: sorted records March income 5.00, March income 2.50, February payout 10.00 give
        // rows [March summary: 2 records, income 7.50, pay 0.00], the two March records, [February
        // summary: 1 record, income 0.00, pay 10.00], the February record. An empty input returns
        // an empty list.
        List<PromoInfo> groupedList = new ArrayList<>();
        List<PromoInfo> currentGroup = new ArrayList<>();
        BigDecimal currentMonthIncome = new BigDecimal("0");
        BigDecimal currentMonthPay = new BigDecimal("0");
        int currentMonthCount = 0;
        String currentMonth = null;
        for (PromoRecord record : list) {
            // The first record starts the first group, so the month check below only splits on
            // later records.
            if (currentMonth == null) {
                currentMonth = record.month;
            }
            // A new month closes the previous group with its summary row, then starts the new
            // group with this record as its first member.
            if (!currentMonth.equals(record.month)) {
                addSummaryRow(groupedList, currentGroup, currentMonth, currentMonthIncome, currentMonthPay, currentMonthCount);

                currentMonth = record.month;
                currentMonthIncome = new BigDecimal("0");
                currentMonthPay = new BigDecimal("0");
                currentGroup.clear();
                currentGroup.add(new PromoInfo(record));
                currentMonthCount = 1;
                if (record.isIncome()) {
                    currentMonthIncome = currentMonthIncome.add(new BigDecimal(record.amount));
                } else {
                    currentMonthPay = currentMonthPay.add(new BigDecimal(record.amount));
                }
                continue;
            }

            currentGroup.add(new PromoInfo(record));
            currentMonthCount++;
            if (record.isIncome()) {
                currentMonthIncome = currentMonthIncome.add(new BigDecimal(record.amount));
            } else {
                currentMonthPay = currentMonthPay.add(new BigDecimal(record.amount));
            }
        }
        // Flushes the last group, which no month change closes; empty only when the input list was
        // empty.
        if (!currentGroup.isEmpty()) {
            addSummaryRow(groupedList, currentGroup, currentMonth, currentMonthIncome, currentMonthPay, currentMonthCount);
        }
        return groupedList;
    }

    /**
     * Appends the summary row before the group's records, so each month's header row comes first
     * in the list.
     */
    private void addSummaryRow(List<PromoInfo> groupedList, List<PromoInfo> currentGroup, String currentMonth, BigDecimal currentMonthIncome, BigDecimal currentMonthPay, int currentMonthCount) {
        // rounds both sums to two decimal places
        currentMonthIncome = currentMonthIncome.divide(one, 2, RoundingMode.HALF_UP);
        currentMonthPay = currentMonthPay.divide(one, 2, RoundingMode.HALF_UP);
        // Example: an income sum of 7.505 becomes 7.51 and a sum of 7.5 becomes 7.50, so toString
        // always gives two decimals.
        groupedList.add(new PromoInfo(
                currentMonth, currentMonthCount, currentMonthIncome.toString(), currentMonthPay.toString()));
        groupedList.addAll(currentGroup);
    }

    /**
     * Wraps each row with its item type so the sticky decoration can tell summary rows from record
     * rows.
     */
    private List<StickyItemInfo<PromoInfo>> toStickyItems(List<PromoInfo> list) {
        List<StickyItemInfo<PromoInfo>> result = new ArrayList<>(list.size());
        for (PromoInfo info : list) {
            result.add(new StickyItemInfo<>(info, info.itemType));
        }
        return result;
    }

    /**
     * Reads the pinned row from the adapter; both null checks let a late callback after unbind or
     * on a missing row do nothing.
     */
    private void bindStickyHeader(int headPos) {
        StickyItemInfo<PromoInfo> stickyItemInfo = adapter.getItem(headPos);
        if (stickyItemInfo != null) {
            PromoInfo promoInfo = stickyItemInfo.getData();
            if (promoInfo != null && tvStickyHeaderData != null) {
                PromoStickyHeaderHolder.bindHeaderText(tvStickyHeaderData, promoInfo);
            }
        }
    }

    /**
     * Runs on whatever thread posts the auth result; on success it sends the checkout request with
     * the current balance and the auth code and state.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onWXAuthEvent(WXAuthEvent event) {
        if (event.success) {
            try {
                NetworkUtil.requestPromoCheckout(String.valueOf(summary.balance), event.code, event.state, new DataCallback() {
                    @Override
                    public void onSuccess(final String url, final Map<String, String> header) {
                        MyApplication.instance.executorService.execute(() -> {
                            try {
                                // Parsing the checkout result updates summary; the session is
                                // closed in finally even if opening or parsing throws.
                                DbSession session = DbSessionManager.getInstance().openSession();
                                CateCache.parseCheckoutResult(session, url, header, summary);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // The failure toast and button re-enable must run on the main
                                // thread, while this runs on the executor.
                                disposables.add(AndroidSchedulers.mainThread().scheduleDirect(PromoFragment.this::showCheckoutFailed));
                            } finally {
                                DbSessionManager.getInstance().closeSession();
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        showCheckoutFailed();
                    }
                });
                // The outcome is reported later by the callbacks, so the failure message below is
                // only reached when auth failed or sending the request threw.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        showCheckoutFailed();
    }

    /**
     * Re-enables the button disabled in startCheckout and shows the updated balance from summary.
     */
    void showCheckoutSucceeded() {
        activity.showResultToast(R.string.s0057, true);
        btnCheckout.setClickable(true);
        updateBalance();
    }

    /**
     * Re-enables the checkout button so the member can try again.
     */
    void showCheckoutFailed() {
        activity.showResultToast(R.string.s0058, false);
        btnCheckout.setClickable(true);
    }

    private void updateBalance() {
        TextViewUtils.setText(tvBalance, getString(R.string.s0055, priceFormat.format(summary.balance)));
    }

    /**
     * Disposes pending work first so no queued main-thread callback touches views after unbind
     * clears them; unregistering stops event delivery to an unbound view.
     */
    @Override
    public void onDestroyView() {
        disposables.dispose();
        EventBus.getDefault().unregister(this);
        unbinder.unbind();
        super.onDestroyView();
    }

    /**
     * Any data change event redraws from the database on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataEvent(PromoDataEvent event) {
        reloadData();
    }

    /**
     * Routes the checkout outcome to the success or failure display, each of which re-enables the
     * checkout button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckoutEvent(PromoCheckoutEvent event) {
        if (event.success) {
            showCheckoutSucceeded();
        } else {
            showCheckoutFailed();
        }
    }
}
