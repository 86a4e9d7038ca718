/*
 * Connects a PersonalFragment to the views of its inflated layout. The constructor looks up each
 * required view under the given root, casts it to the field's type and stores it on the fragment.
 * For twelve of those views it also installs a debounced click listener that forwards to the
 * fragment's matching handler. Those twelve views are kept in this object's own fields because
 * unbind needs them to detach the listeners after the fragment's references are cleared. Binding
 * must happen after the layout exists, and unbind may run only once; after it, the fragment's view
 * fields are null.
 */
package com.bravano.vvportal.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.personal.PersonalButton;

public class PersonalFragment_ViewBinding implements Unbinder {
    /**
     * The fragment being bound. The constructor sets it and unbind nulls it, and unbind then
     * treats that null as its already-cleared marker.
     */
    private PersonalFragment target;

    /**
     * These are the views that carry a click listener, kept only so unbind can remove each
     * listener. The listeners capture target, so leaving them attached would keep the fragment
     * reachable from the view tree.
     */
    private View userHeadView;
    private View accountView;
    private View messageView;
    private View serviceView;
    private View activateView;
    private View chinaMobileView;
    private View purchaseView;
    private View settingView;
    private View favoriteView;
    private View promoView;
    private View studyReportView;
    private View rechargeView;

    /**
     * source is the root searched for every id below, so it must already contain all of them. A
     * missing id or a view of another type throws, and the quoted description strings name the
     * affected field and handler in that error.
     */
    public PersonalFragment_ViewBinding(final PersonalFragment target, View source) {
        this.target = target;

        // The title bar has no click handler, so it is found and cast in one step and no view
        // reference is saved for it.
        target.stb = Utils.findRequiredViewAsType(source, R.id.stb_personal, "field 'stb'", SuperTitleBar.class);
        // view is reused for each clickable view: find it untyped, cast it for the fragment's
        // field, remember it for unbind, then attach the listener.
        View view;
        view = Utils.findRequiredView(source, R.id.iv_personal_user_head, "field 'ivUserLogo' and method 'onUserHeadClick'");
        target.ivUserLogo = Utils.castView(view, R.id.iv_personal_user_head, "field 'ivUserLogo'", NetworkImageView.class);
        userHeadView = view;
        // The debouncing listener drops a click that arrives before its debounce has reset, so a
        // fast double tap on the head image runs onUserHeadClick once rather than twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onUserHeadClick();
            }
        });
        // The camera overlay and the header background get field references only; with no
        // listener, they need no saved view for unbind.
        target.ivUserLogoCam = Utils.findRequiredViewAsType(source, R.id.iv_personal_user_head_cam, "field 'ivUserLogoCam'", ImageView.class);
        target.ivBg = Utils.findRequiredViewAsType(source, R.id.iv_user_header_bg, "field 'ivBg'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.tv_personal_account, "field 'btnAccountLogin' and method 'onAccountClick'");
        target.btnAccountLogin = Utils.castView(view, R.id.tv_personal_account, "field 'btnAccountLogin'", TextView.class);
        accountView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAccountClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_personal_message, "field 'btnMessage' and method 'onMessageClick'");
        target.btnMessage = Utils.castView(view, R.id.btn_personal_message, "field 'btnMessage'", PersonalButton.class);
        messageView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onMessageClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_personal_service, "field 'btnService' and method 'onServiceClick'");
        target.btnService = Utils.castView(view, R.id.btn_personal_service, "field 'btnService'", PersonalButton.class);
        serviceView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onServiceClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_personal_activate, "field 'btnActivate' and method 'onActivateClick'");
        target.btnActivate = Utils.castView(view, R.id.btn_personal_activate, "field 'btnActivate'", PersonalButton.class);
        activateView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onActivateClick();
            }
        });
        // Same pattern as the other PersonalButton bindings. Each listener calls exactly one
        // no-argument handler on the fragment, so the clicked view itself is never passed on.
        view = Utils.findRequiredView(source, R.id.btn_personal_activate_china_mobile, "field 'btnActivateChinaMobile' and method 'onChinaMobileClick'");
        target.btnActivateChinaMobile = Utils.castView(view, R.id.btn_personal_activate_china_mobile, "field 'btnActivateChinaMobile'", PersonalButton.class);
        chinaMobileView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onChinaMobileClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_personal_purchase, "field 'btnPurchase' and method 'onPurchaseClick'");
        target.btnPurchase = Utils.castView(view, R.id.btn_personal_purchase, "field 'btnPurchase'", PersonalButton.class);
        purchaseView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPurchaseClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_personal_setting, "field 'btnSetting' and method 'onSettingClick'");
        target.btnSetting = Utils.castView(view, R.id.btn_personal_setting, "field 'btnSetting'", PersonalButton.class);
        settingView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSettingClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_personal_favorite, "field 'btnFavorite' and method 'onFavoriteClick'");
        target.btnFavorite = Utils.castView(view, R.id.btn_personal_favorite, "field 'btnFavorite'", PersonalButton.class);
        favoriteView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onFavoriteClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_personal_promo, "field 'btnPromo' and method 'onPromoClick'");
        target.btnPromo = Utils.castView(view, R.id.btn_personal_promo, "field 'btnPromo'", PersonalButton.class);
        promoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPromoClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_personal_study_report, "field 'btnStudyReport' and method 'onStudyReportClick'");
        target.btnStudyReport = Utils.castView(view, R.id.btn_personal_study_report, "field 'btnStudyReport'", PersonalButton.class);
        studyReportView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onStudyReportClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_personal_recharge, "field 'btnRecharge' and method 'onRechargeClick'");
        target.btnRecharge = Utils.castView(view, R.id.btn_personal_recharge, "field 'btnRecharge'", PersonalButton.class);
        rechargeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRechargeClick();
            }
        });
        // A ConstraintLayout Group lets the fragment change the visibility of all the views it
        // references in one call. srl is the pull-to-refresh container from the SmartRefreshLayout
        // library.
        target.groupRecharge = Utils.findRequiredViewAsType(source, R.id.constraint_group_recharge, "field 'groupRecharge'", Group.class);
        target.srl = Utils.findRequiredViewAsType(source, R.id.srl_personal, "field 'srl'", SmartRefreshLayout.class);
        // The color is resolved once against the root view's context, so it reflects that
        // context's theme and configuration at bind time. Being an int, it leaves nothing for
        // unbind to release.
        target.yueColor = ContextCompat.getColor(source.getContext(), R.color.c_ff9631);
    }

    @Override
    public void unbind() {
        // Reads target into a local before nulling the field, so the rest of the method still
        // reaches the fragment while a second call sees null and throws.
        PersonalFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // Nulls every view field the constructor set, so the fragment drops its hold on the old
        // view hierarchy; yueColor keeps its value.
        target.stb = null;
        target.ivUserLogo = null;
        target.ivUserLogoCam = null;
        target.ivBg = null;
        target.btnAccountLogin = null;
        target.btnMessage = null;
        target.btnService = null;
        target.btnActivate = null;
        target.btnActivateChinaMobile = null;
        target.btnPurchase = null;
        target.btnSetting = null;
        target.btnFavorite = null;
        target.btnPromo = null;
        target.btnStudyReport = null;
        target.btnRecharge = null;
        target.groupRecharge = null;
        target.srl = null;

        // Each listener is removed before its reference is dropped, which breaks the link from the
        // view back to the fragment. None of these fields can be null here, because the
        // constructor either sets every one or throws before finishing.
        userHeadView.setOnClickListener(null);
        userHeadView = null;
        accountView.setOnClickListener(null);
        accountView = null;
        messageView.setOnClickListener(null);
        messageView = null;
        serviceView.setOnClickListener(null);
        serviceView = null;
        activateView.setOnClickListener(null);
        activateView = null;
        chinaMobileView.setOnClickListener(null);
        chinaMobileView = null;
        purchaseView.setOnClickListener(null);
        purchaseView = null;
        settingView.setOnClickListener(null);
        settingView = null;
        favoriteView.setOnClickListener(null);
        favoriteView = null;
        promoView.setOnClickListener(null);
        promoView = null;
        studyReportView.setOnClickListener(null);
        studyReportView = null;
        rechargeView.setOnClickListener(null);
        rechargeView = null;
    }
}
