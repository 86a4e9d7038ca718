/*
 * Connects GoodsPayFragment's annotated fields and its pay-button click to the inflated view, and
 * undoes this on unbind. ButterKnife.bind in the fragment's onCreateView creates it and returns it
 * as the Unbinder. Each required lookup fails with the given field or method description if the id
 * is missing from the layout.
 */
package com.bravano.vvportal.goods;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class GoodsPayFragment_ViewBinding implements Unbinder {

    private GoodsPayFragment target;

    private View payButton;

    public GoodsPayFragment_ViewBinding(GoodsPayFragment target, View source) {

        this.target = target;

        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_goods_pay_title, "field 'tvTitle'", TextView.class);
        target.rv = Utils.findRequiredViewAsType(source, R.id.rv_goods_pay, "field 'rv'", RecyclerView.class);
        target.containerGoodsPay = Utils.findRequiredView(source, R.id.container_goods_pay, "field 'containerGoodsPay'");

        payButton = Utils.findRequiredView(source, R.id.tv_goods_pay_btn, "method 'onBtnPayClick'");
        // The debouncing listener drops repeat clicks that arrive before the first one is handled,
        // so a quick double tap makes one pay call.
        payButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onBtnPayClick();
            }
        });

        Context context = source.getContext();
        // The colour is resolved once at bind time from the view's context, not at each use.
        target.orangeColor = ContextCompat.getColor(context, R.color.orange);
    }

    @Override
    public void unbind() {
        GoodsPayFragment target = this.target;
        // A second unbind throws. target is cleared before the fields, so the binding is marked
        // spent even if a later step fails.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvTitle = null;
        target.rv = null;
        target.containerGoodsPay = null;

        // Removing the listener stops the button from keeping a reference to the fragment.
        payButton.setOnClickListener(null);
        payButton = null;
    }
}
