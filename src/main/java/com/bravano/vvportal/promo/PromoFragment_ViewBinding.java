/*
 * Binds PromoFragment's views: the constructor looks up each required view by id, assigns it to
 * the fragment's field, and attaches click handlers for checkout and help, while unbind undoes all
 * of that. PromoFragment creates it through ButterKnife.bind in onCreateView and calls unbind in
 * onDestroyView.
 */
package com.bravano.vvportal.promo;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.customview.StickyHeaderLayout;
import com.bravano.vvportal.customview.stickyitemdecoration.StickyHeadContainer;

/**
 * Holds the fragment and the two clickable views so unbind can clear their listeners.
 */
public class PromoFragment_ViewBinding implements Unbinder {
    private PromoFragment target;

    private View btnCheckoutView;
    private View helpView;

    /**
     * findRequiredView and findRequiredViewAsType throw if the layout lacks the id or the view has
     * the wrong type, so a layout change that drops a view fails here, not later.
     */
    public PromoFragment_ViewBinding(final PromoFragment target, View source) {
        this.target = target;

        target.pft = Utils.findRequiredViewAsType(source, R.id.pft_promo, "field 'pft'", PopupFragmentTitle.class);
        target.rv = Utils.findRequiredViewAsType(source, R.id.rv_promo, "field 'rv'", RecyclerView.class);
        target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.srl_promo, "field 'refreshLayout'", RefreshLayout.class);
        target.ivLogo = Utils.findRequiredViewAsType(source, R.id.iv_promo_logo, "field 'ivLogo'", NetworkImageView.class);

        View btnCheckout = Utils.findRequiredView(source, R.id.tv_promo_checkout, "field 'btnCheckout' and method 'onCheckoutClick'");
        target.btnCheckout = btnCheckout;
        btnCheckoutView = btnCheckout;
        // The debouncing listener ignores extra clicks arriving right after one, on top of the
        // fast-click check in startCheckout.
        btnCheckout.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickView) {
                target.onCheckoutClick();
            }
        });

        target.tvLogo = Utils.findRequiredViewAsType(source, R.id.tv_promo_logo, "field 'tvLogo'", TextView.class);
        target.tvBalance = Utils.findRequiredViewAsType(source, R.id.tv_promo_balance, "field 'tvBalance'", TextView.class);
        target.tvIncomeMonth = Utils.findRequiredViewAsType(source, R.id.tv_promo_income_month, "field 'tvIncomeMonth'", TextView.class);
        target.tvIncomeAll = Utils.findRequiredViewAsType(source, R.id.tv_promo_income_all, "field 'tvIncomeAll'", TextView.class);

        target.stickyHeadContainer = Utils.findRequiredViewAsType(source, R.id.shc_promo, "field 'stickyHeadContainer'", StickyHeadContainer.class);
        target.stickyHeaderLayout = Utils.findRequiredViewAsType(source, R.id.sticky_header_promo, "field 'stickyHeaderLayout'", StickyHeaderLayout.class);
        target.tvStickyHeaderData = Utils.findRequiredViewAsType(source, R.id.tv_promo_sticky_header_data, "field 'tvStickyHeaderData'", TextView.class);

        View help = Utils.findRequiredView(source, R.id.iv_promo_help, "method 'onHelpClick'");
        helpView = help;
        help.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickView) {
                target.onHelpClick();
            }
        });
    }

    /**
     * Clears every field the constructor set and removes both click listeners, so the fragment
     * holds no views after onDestroyView.
     */
    @Override
    public void unbind() {
        PromoFragment source = target;
        // A second unbind throws instead of silently doing nothing.
        if (source == null) throw new IllegalStateException("Bindings already cleared.");

        target = null;

        source.pft = null;
        source.rv = null;
        source.refreshLayout = null;
        source.ivLogo = null;
        source.btnCheckout = null;
        source.tvLogo = null;
        source.tvBalance = null;
        source.tvIncomeMonth = null;
        source.tvIncomeAll = null;
        source.stickyHeadContainer = null;
        source.stickyHeaderLayout = null;
        source.tvStickyHeaderData = null;

        btnCheckoutView.setOnClickListener(null);
        btnCheckoutView = null;

        helpView.setOnClickListener(null);
        helpView = null;
    }
}
