/*
 * Connects RechargeFragment to its inflated layout. Each required view is found by id and cast to
 * its field's type, and the four button views are wired to the fragment's click methods through
 * DebouncingOnClickListener. Those four views are also kept here, so that unbind() can remove
 * their listeners after clearing the fragment's fields. Views bound without a listener need no
 * such reference.
 */
package com.bravano.vvportal.recharge;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.PayMethodButton;
import com.bravano.vvportal.customview.PopupFragmentTitle;

public class RechargeFragment_ViewBinding implements Unbinder {
    private RechargeFragment target;

    /**
     * These references are held only so that unbind() can detach the click listeners.
     */
    private View loginBuyView;
    private View guestBuyView;
    private View wxView;
    private View alipayView;

    public RechargeFragment_ViewBinding(RechargeFragment target, View source) {
        this.target = target;

        target.tvRecharge = Utils.findRequiredViewAsType(source, R.id.tv_recharge_wallet, "field 'tvRecharge'", TextView.class);
        target.tvTips = Utils.findRequiredViewAsType(source, R.id.tv_recharge_tips, "field 'tvTips'", TextView.class);

        // Lookup and cast are done as separate steps so one view can serve both as a field and as
        // a listener target. The description string names both, and it is used in the error if the
        // id is missing.
        View view = Utils.findRequiredView(source, R.id.btn_recharge_login_buy, "field 'btnLoginBuy' and method 'onLoginBuyClick'");
        target.btnLoginBuy = Utils.castView(view, R.id.btn_recharge_login_buy, "field 'btnLoginBuy'", TextView.class);
        loginBuyView = view;
        // DebouncingOnClickListener drops a click that follows another too closely, before the
        // fragment's own isFastClick check runs.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onLoginBuyClick();
            }
        });

        // view is reused for each button, and every button goes through the same find, cast, store
        // and listen steps.
        view = Utils.findRequiredView(source, R.id.btn_recharge_guest_buy, "field 'btnGuestBuy' and method 'onGuestBuy'");
        target.btnGuestBuy = Utils.castView(view, R.id.btn_recharge_guest_buy, "field 'btnGuestBuy'", TextView.class);
        guestBuyView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onGuestBuy();
            }
        });

        target.pft = Utils.findRequiredViewAsType(source, R.id.pft_recharge_frag, "field 'pft'", PopupFragmentTitle.class);

        view = Utils.findRequiredView(source, R.id.btn_recharge_wx, "field 'btnWx' and method 'onWXClick'");
        target.btnWx = Utils.castView(view, R.id.btn_recharge_wx, "field 'btnWx'", PayMethodButton.class);
        wxView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onWXClick();
            }
        });

        view = Utils.findRequiredView(source, R.id.btn_recharge_alipay, "field 'btnAlipay' and method 'onAlipayClick'");
        target.btnAlipay = Utils.castView(view, R.id.btn_recharge_alipay, "field 'btnAlipay'", PayMethodButton.class);
        alipayView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAlipayClick();
            }
        });

        target.rv = Utils.findRequiredViewAsType(source, R.id.group_recharge_price, "field 'rv'", RecyclerView.class);

        target.srl = Utils.findRequiredViewAsType(source, R.id.srl_recharge, "field 'srl'", SmartRefreshLayout.class);
    }

    @Override
    public void unbind() {
        RechargeFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is nulled before the fields are cleared, so a second unbind throws at the check
        // above.
        this.target = null;

        target.tvRecharge = null;
        target.tvTips = null;
        target.btnLoginBuy = null;
        target.btnGuestBuy = null;
        target.pft = null;
        target.btnWx = null;
        target.btnAlipay = null;
        target.rv = null;
        target.srl = null;

        // Removing the listeners stops these button views from calling into the fragment after
        // unbind; the stored references are then dropped.
        loginBuyView.setOnClickListener(null);
        loginBuyView = null;
        guestBuyView.setOnClickListener(null);
        guestBuyView = null;
        wxView.setOnClickListener(null);
        wxView = null;
        alipayView.setOnClickListener(null);
        alipayView = null;
    }
}
