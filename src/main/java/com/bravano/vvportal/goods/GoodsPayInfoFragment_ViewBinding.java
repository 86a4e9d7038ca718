/*
 * Binds GoodsPayInfoFragment's RecyclerView field to the inflated view and sets it back to null on
 * unbind.
 */
package com.bravano.vvportal.goods;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class GoodsPayInfoFragment_ViewBinding implements Unbinder {

    private GoodsPayInfoFragment target;

    public GoodsPayInfoFragment_ViewBinding(GoodsPayInfoFragment target, View source) {

        this.target = target;

        target.rvList = Utils.findRequiredViewAsType(source, R.id.rv_goods_pay_info, "field 'rvList'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        GoodsPayInfoFragment target = this.target;
        // A second unbind throws instead of silently clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rvList = null;
    }
}
