/*
 * Runs a dialog fragment for topping up the coin balance. It loads a list of recharge amounts,
 * lets the user pick one and a payment method (Alipay, or WeChat when available), then requests an
 * order and starts the matching payment. Network work runs on the application's executor. Results
 * come back through EventBus subscriptions handled on the main thread: the coin list, order info,
 * pay success and pay failure. The selected coin, the current order and the coin list survive
 * recreation through setRetainInstance and the saved bundle, and the pay method is also kept in
 * preferences. Failures share onLoadFailed, which clears the order, shows a message and re-enables
 * guest buying.
 */
package com.bravano.vvportal.recharge;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.pay.OrderInfoEvent;
import com.bravano.vvportal.pay.PayFailEvent;
import com.bravano.vvportal.event.PaySuccessEvent;
import com.bravano.vvportal.pay.PayUtil;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.customview.PayMethodButton;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.entity.PayItem;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.network.CateCache;
import com.bravano.vvportal.network.DataCallback;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.pref.PreferenceHelper;
import com.bravano.vvportal.multimedia.event.NotifyLoginEvent;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.thirdparty.weixin.WeixinUtil;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RechargeFragment extends BaseDialogFragment {
    @BindView(R.id.tv_recharge_wallet)
    TextView tvRecharge;
    @BindView(R.id.tv_recharge_tips)
    TextView tvTips;
    @BindView(R.id.btn_recharge_login_buy)
    TextView btnLoginBuy;
    @BindView(R.id.btn_recharge_guest_buy)
    TextView btnGuestBuy;
    @BindView(R.id.pft_recharge_frag)
    PopupFragmentTitle pft;
    @BindView(R.id.btn_recharge_wx)
    PayMethodButton btnWx;
    @BindView(R.id.btn_recharge_alipay)
    PayMethodButton btnAlipay;
    @BindView(R.id.group_recharge_price)
    RecyclerView rv;
    @BindView(R.id.srl_recharge)
    SmartRefreshLayout srl;

    private Unbinder unbinder;
    private BaseActivity2 activity;

    /**
     * These are the keys under which onSaveInstanceState stores price, selectedCoin and payItem,
     * and from which restoreState reads them back.
     */
    private static final String KEY_PRICE = "KEY_PRICE";
    private static final String KEY_ITEM = "KEY_ITEM";
    private static final String KEY_PAY_ITEM = "KEY_PAY_ITEM";
    /**
     * These are the two values payMethod takes once updatePayMethodUi has run. onBuyClick maps
     * them to server pay type 1 for WeChat and 0 otherwise.
     */
    private static final int PAY_ALIPAY = 0;
    private static final int PAY_WX = 1;

    private int price;
    /**
     * Fixed in onCreate. When it is false, the WeChat button is hidden and payMethod is forced to
     * PAY_ALIPAY.
     */
    private boolean wxAvailable;
    /**
     * Stays null unless wxAvailable was true in onCreate; startWxPay treats null as a failure.
     */
    private IWXAPI wxApi;
    //点击的单个充值快
    private RechargeCoin selectedCoin;
    //当前订单
    private PayItem payItem;
    /**
     * May hold any value read from preferences until updatePayMethodUi runs, which replaces
     * anything other than the two constants with PAY_ALIPAY.
     */
    private int payMethod;
    //本次充值金额集合
    private List<RechargeCoin> coinList;
    //金额按钮适配器
    private RechargeCoinAdapter coinAdapter;
    //用户登录状态
    private int loginBuyMode;


    /**
     * Attaches an empty arguments bundle; nothing in this class reads arguments from it.
     */
    public static RechargeFragment newInstance() {
        Bundle bundle = new Bundle();
        RechargeFragment frag = new RechargeFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recharge, container, false);
        unbinder = ButterKnife.bind(this, view);

        initViews();

        // Registration comes after the views are bound because every handler touches views. It is
        // undone in onDestroyView() before unbind.
        EventBus.getDefault().register(this);
        //若界面数据为空，那么重新获取
        if (coinList == null || coinList.isEmpty()) {
            loadRechargeCoins();
        } else {
            // A retained instance keeps coinList while its view is recreated, so the list is shown
            // again without a network call.
            showCoins(coinList);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this object, and with it coinList, selectedCoin and payItem, across activity
        // recreation; the branch in onCreateView relies on this.
        setRetainInstance(true);

        // The WeChat API object is created and registered only when WeixinUtil reports WeChat as
        // enabled.
        wxAvailable = WeixinUtil.isWeixinEnabled();
        if (wxAvailable) {
            wxApi = WXAPIFactory.createWXAPI(MyApplication.instance, null);
            wxApi.registerApp("-1");
        }

        // The stored method is applied before restoreState; setPayMethod writes the same value
        // back to preferences.
        setPayMethod(PreferenceHelper.getPayMethod());
        // On a fresh start the bundle is null, so price stays 0 and there is no selected coin or
        // order.
        restoreState(savedInstanceState);
    }

    @Override
    protected void onAttachContext(Context context) {
        // Casts the host to BaseActivity2, so hosting this fragment in any other activity throws
        // ClassCastException here.
        activity = (BaseActivity2) getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_PRICE, price);
        outState.putSerializable(KEY_ITEM, selectedCoin);
        outState.putSerializable(KEY_PAY_ITEM, payItem);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        unbinder.unbind();
        super.onDestroyView();
    }

    /**
     * 初始化页面
     */
    private void initViews() {
        // The title's back action closes the popup through the host activity, and pull-to-refresh
        // reloads the coin list.
        pft.setPTFLis(this::onTitleBack);
        srl.setOnRefreshListener(this::onRefresh);
        // initViews runs again on every NotifyLoginEvent, so each update method below has to be
        // safe to repeat.
        updateTips();
        updatePayMethodUi();
        updateWalletText();
        updateLoginBuyButton();
    }

    /**
     * 更新登录购买按钮
     */
    private void updateLoginBuyButton() {
        Member user = MyApplication.instance.member;
        // Only a member whose type is 2 gets mode 1: the main button then opens the login page and
        // the guest buy button appears. Any other member, or no member, gets mode 0: the main
        // button buys directly and the guest button is hidden.
        if (user != null && MyApplication.instance.member.type == 2) {
            loginBuyMode = 1;
            btnLoginBuy.setBackground(MyApplication.instance.getResources().getDrawable(R.drawable.bg_corner_pay_login));
            btnLoginBuy.setText(getString(R.string.sts_12006));
            btnGuestBuy.setVisibility(View.VISIBLE);
        } else {
            loginBuyMode = 0;
            btnLoginBuy.setBackground(MyApplication.instance.getResources().getDrawable(R.drawable.bg_corner_pay_member_buy));
            btnLoginBuy.setText(getString(R.string.sts_13038));
            btnGuestBuy.setVisibility(View.GONE);
        }

    }

    private void updateWalletText() {
        // Formats the balance with two decimals, so 12.5 becomes "12.50". Unlike
        // updateLoginBuyButton, this reads member without a null check, so a member must exist
        // when it runs.
        String walletBalance = new DecimalFormat("0.00").format(MyApplication.instance.member.balance);
        String tips = getString(R.string.s0074, walletBalance, MyApplication.instance.appInfo.coinName);
        tvRecharge.setText(tips);
    }

    private void updatePayMethodUi() {
        // With WeChat available, PAY_WX marks WeChat and returns early, PAY_ALIPAY falls through
        // to mark Alipay, and any other value is first saved as PAY_ALIPAY. Without WeChat the
        // button is hidden and Alipay is forced, even if PAY_WX was stored.
        if (wxAvailable) {
            btnWx.setVisibility(View.VISIBLE);
            switch (payMethod) {
                case PAY_WX:
                    btnAlipay.setPaySelected(false);
                    btnWx.setPaySelected(true);
                    return;

                case PAY_ALIPAY:
                    break;

                default:
                    setPayMethod(PAY_ALIPAY);
            }
        } else {
            btnWx.setVisibility(View.GONE);
            setPayMethod(PAY_ALIPAY);
        }

        btnAlipay.setPaySelected(true);
        btnWx.setPaySelected(false);
    }

    private void updateTips() {
        if (MyApplication.instance.member.needRechargeTips()) {
            String tips = getString(R.string.s0073);
            SpannableString spannableString = new SpannableString(tips);
            // The superscript span covers only the first character of the tip string, from index 0
            // to 1.
            spannableString.setSpan(new SuperscriptSpan(),0,1,Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            tvTips.setText(spannableString);
        } else {
            // The tip is cleared explicitly because initViews repeats after a login change, and an
            // earlier tip must not remain.
            tvTips.setText("");
        }
    }

    //region 重要事件回调
    private void onRefresh(RefreshLayout refreshLayout) {
        loadRechargeCoins();
    }

    @OnClick(R.id.btn_recharge_wx)
    public void onWXClick() {
        // Only a real change is saved and redrawn; tapping the method that is already selected
        // does nothing.
        if (payMethod != PAY_WX) {
            setPayMethod(PAY_WX);
            updatePayMethodUi();
        }
    }

    @OnClick(R.id.btn_recharge_alipay)
    public void onAlipayClick() {
        if (payMethod != PAY_ALIPAY) {
            setPayMethod(PAY_ALIPAY);
            updatePayMethodUi();
        }
    }

    @OnClick(R.id.btn_recharge_login_buy)
    public void onLoginBuyClick() {
        // isFastClick adds a second filter on top of the debouncing listener that calls this
        // method. Mode 0 buys at once, and mode 1 opens the login page instead.
        if (!ClickUtils.isFastClick()) {
            if (loginBuyMode == 0) {
                onBuyClick();
            } else {
                activity.showLoginPage();
            }
        }
    }

    @OnClick(R.id.btn_recharge_guest_buy)
    public void onGuestBuy() {
        if (!ClickUtils.isFastClick()) {
            onBuyClick();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyLogin(NotifyLoginEvent event) {
        // After a login change, every view state is rebuilt, including loginBuyMode and the wallet
        // text.
        initViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRechargeCoinClick(RechargeCoinClickEvent event) {
        // A holder clicked before any bind posts a null coin, which is ignored here.
        if (event.coin == null) return;

        this.selectedCoin = event.coin;

        //改变勾选状态
        for (RechargeCoin coin : coinList) {
            // Relies on RechargeCoin.equals: every coin equal to the clicked one is selected and
            // all others are cleared. coinList is already set here, because the holders posting
            // this event exist only after showCoins has installed the adapter.
            coin.selected = coin.equals(selectedCoin);
        }
        //通知界面刷新
        coinAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPaySuccess(PaySuccessEvent payEvent) {
        // When the event carries no order, its payItem is filled in from this fragment's current
        // order; the event object itself is changed.
        if (payEvent.payItem == null) payEvent.payItem = payItem;
        activity.showMessage(R.string.sts_13033, true);
        enableGuestBuy();
        // Guest buying is re-enabled and the list reloaded, which also refreshes the wallet text
        // once the new list arrives.
        loadRechargeCoins();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPayFail(PayFailEvent payEvent) {
        onLoadFailed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOrderInfoSuccess(OrderInfoEvent orderEvent) {
        // A null order is dropped without any message, which leaves the guest buy button as it
        // was.
        if (orderEvent.order != null) {
            //支付宝支付
            if (orderEvent.order.payType == 0) {
                startAlipayPay(orderEvent.order);
            }
            //微信支付
            else if (orderEvent.order.payType == 1) {
                startWxPay(orderEvent.order);
            } else {
                onLoadFailed();
            }
        }
    }

    /**
     * 拉取充值货币列表回调
     * @param event event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetRechargeCoin(RechargeCoinsEvent event) {
        // A failed response, a null list or an empty list all count as failure. Otherwise the list
        // replaces coinList and the wallet text is refreshed as well.
        if (!event.success || event.coins == null || event.coins.isEmpty()) {
            onLoadFailed();
        } else {
            coinList = event.coins;
            showCoins(coinList);
            updateWalletText();
        }

        // Ends the pull-to-refresh animation whichever branch ran.
        srl.finishRefresh();
    }
    //endregion

    /**
     * 点击购买
     */
    private void onBuyClick() {
        // Buying needs both a network connection and a selected coin; missing either one is
        // reported like any load failure.
        if (!NetworkUtil.isNetworkAvailable() || selectedCoin == null) {
            onLoadFailed();
        } else {
            //禁止游客购买按钮
            disableGuestBuy();
            // The guest button stays unclickable until onLoadFailed, onPaySuccess or a missing
            // WeChat app turns it back on.
            int payType = payMethod == PAY_WX ? 1 : 0;
            // Passes the server pay type (1 for WeChat, 0 otherwise) and the coin. The payment
            // continues in onOrderInfoSuccess when an OrderInfoEvent arrives.
            PayUtil.requestOrder(payType,selectedCoin);
        }
    }

    /**
     * 禁止游客购买按钮
     */
    private void disableGuestBuy() {
        btnGuestBuy.setClickable(false);
    }

    private void enableGuestBuy() {
        btnGuestBuy.setClickable(true);
    }

    /**
     * 支付宝支付
     */
    private void startAlipayPay(PayItem item) {
        PayUtil.startAlipay(activity, item);
    }

    /**
     * 微信支付
     * @param item item
     */
    private void startWxPay(PayItem item) {
        // A null wxApi means WeChat was unavailable in onCreate. The order is stored only when
        // WeChat payment actually starts, so onPaySuccess can attach it to a success event that
        // has none.
        if (wxApi != null) {
            if (wxApi.isWXAppInstalled()) {
                this.payItem = item;
                PayUtil.startWeixinPay(item, wxApi);
            } else {
                activity.showMessage(R.string.sts_13053, false);
                enableGuestBuy();
            }
        } else {
            onLoadFailed();
        }
    }

    private void setPayMethod(int method) {
        // Every change is written to PreferenceHelper at once, so the choice is also the one read
        // back in the next onCreate.
        payMethod = method;
        PreferenceHelper.savePayMethod(payMethod);
    }

    /**
     * 获取充值金额列表
     */
    private void loadRechargeCoins() {
        // Without a network the failure path runs immediately on the caller's thread. Otherwise
        // the request starts on the application's executor, off the main thread.
        if (!NetworkUtil.isNetworkAvailable()) {
            onLoadFailed();
        } else {
            RechargeFragment _this = this;
            MyApplication.instance.executorService.execute(_this::requestRechargeCoins);
        }
    }

    private void requestRechargeCoins() {
        try {
            NetworkUtil.getRechargeCoins(new DataCallback() {
                @Override
                public void onSuccess(String responseString, Map<String, String> p) {
                    // The response is handed to CateCache.parseRechargeCoins on the executor;
                    // nothing in this callback updates the views directly.
                    MyApplication.instance.executorService.execute(() -> CateCache.parseRechargeCoins(responseString));
                }

                @Override
                public void onError(Throwable e) {
                    onLoadFailed();
                }
            });
        } catch (Exception e) {
            // An exception thrown while starting the request is printed and then handled like a
            // load failure.
            e.printStackTrace();
            onLoadFailed();
        }
    }

    /**
     * Serves as the shared failure path for loading, ordering and paying. It drops the pending
     * order, shows the error message, re-enables guest buying and stops any refresh animation.
     */
    private void onLoadFailed(){
        payItem = null;
        activity.showMessage(R.string.s0076, false);
        enableGuestBuy();
        srl.finishRefresh();
    }

    /**
     * 刷新界面
     */
    private void showCoins(List<RechargeCoin> coinList) {
        // The grid has 5 columns on large screens and 3 otherwise.
        GridLayoutManager glm = new GridLayoutManager(getActivity(), ScreenUtil.isLargeScreen() ? 5 : 3);
        GridLayoutManager glmLandScape = new GridLayoutManager(getActivity(), !ScreenUtil.isLargeScreen() ? 3 : 5);
        rv.setLayoutManager(glm);
        rv.setHasFixedSize(true);
        // A new adapter is built on each call, so every load rebuilds the grid from the given
        // list.
        coinAdapter = new RechargeCoinAdapter(getActivity(), coinList);
        // With a remembered selection, from a retained instance or the saved bundle, the first
        // equal coin is marked; if none matches, nothing is marked. With no selection, the first
        // coin is chosen, which needs a non-empty list, and both callers check for that.
        if (selectedCoin != null) {
            for (int i = 0, l = coinList.size(); i < l; i++) {
                RechargeCoin coin = coinList.get(i);
                if (coin.equals(selectedCoin)) {
                    coin.selected = true;
                    break;
                }
            }
        } else {
            RechargeCoin coin = coinList.get(0);
            coin.selected = true;
            this.selectedCoin = coin;
        }
        rv.setAdapter(coinAdapter);
    }

    private void onTitleBack() {
        activity.closePopup();
    }

    private void restoreState(Bundle savedInstanceState) {
        // The casts below assume the types that onSaveInstanceState stored under these keys.
        if (savedInstanceState == null) return;

        price = savedInstanceState.getInt(KEY_PRICE, 0);
        selectedCoin = (RechargeCoin) savedInstanceState.getSerializable(KEY_ITEM);
        payItem = (PayItem) savedInstanceState.getSerializable(KEY_PAY_ITEM);
    }
}
