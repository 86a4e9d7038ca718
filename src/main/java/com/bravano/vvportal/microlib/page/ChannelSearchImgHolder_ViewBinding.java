/*
 * Wires ChannelSearchImgHolder to its layout: it fills the five bound view fields and sets click
 * listeners on the search bar and the category button. Each click is forwarded to the holder's
 * matching handler. The two clickable views are also kept here so unbind can remove their
 * listeners after clearing the holder's fields.
 */
package com.bravano.vvportal.microlib.page;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;

public class ChannelSearchImgHolder_ViewBinding implements Unbinder {
    private ChannelSearchImgHolder target;

    private View searchImgView;
    private View cateView;

    public ChannelSearchImgHolder_ViewBinding(final ChannelSearchImgHolder target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws if the id is absent; the message names both the field and the
        // click method tied to this view.
        view = Utils.findRequiredView(source, R.id.btn_micro_lib_search_img, "field 'btnSearchImg' and method 'onSearchBarClick'");
        target.btnSearchImg = view;
        searchImgView = view;
        // Debouncing drops a repeat click on the same frame, on top of any fast-click check in the
        // handler.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSearchBarClick();
            }
        });
        target.ivLogo = Utils.findRequiredViewAsType(source, R.id.iv_search_img_logo, "field 'ivLogo'", NetworkImageView.class);
        target.rvHistory = Utils.findRequiredViewAsType(source, R.id.rv_micro_lib_search_history, "field 'rvHistory'", RecyclerView.class);
        target.tvHint = Utils.findRequiredViewAsType(source, R.id.tv_search_img_hint, "field 'tvHint'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_search_img_cate, "field 'btnCate' and method 'onCateClick'");
        target.btnCate = view;
        cateView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCateClick();
            }
        });
    }

    /**
     * Throws if called twice; after clearing the holder's fields it detaches both listeners, so
     * the views stop calling into the holder.
     */
    @Override
    public void unbind() {
        ChannelSearchImgHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnSearchImg = null;
        target.ivLogo = null;
        target.rvHistory = null;
        target.tvHint = null;
        target.btnCate = null;

        searchImgView.setOnClickListener(null);
        searchImgView = null;

        cateView.setOnClickListener(null);
        cateView = null;
    }
}
