/*
 * Connects MicroLibCateFragment to its inflated layout: the constructor finds each required view
 * in the root, stores it in the fragment's fields, and wires the top-category and return buttons
 * to the fragment's onCateClick and onReturnClick. unbind undoes all of it, nulling the fields and
 * removing the listeners.
 */
package com.bravano.vvportal.microlib.cate;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.bravano.vvportal.R;

public class MicroLibCateFragment_ViewBinding implements Unbinder {
    private MicroLibCateFragment fragment;

    private View btnCateClick;

    private View btnReturnClick;

    public MicroLibCateFragment_ViewBinding(final MicroLibCateFragment fragment, View source) {
        this.fragment = fragment;

        // findRequiredViewAsType throws if the id is missing from the layout or the view has a
        // different type, so a layout change fails at bind time.
        fragment.srl = Utils.findRequiredViewAsType(
                source, R.id.srl_micro_lib_cate, "field 'srl'", SmartRefreshLayout.class);
        fragment.tv = Utils.findRequiredViewAsType(
                source, R.id.tv_micro_lib_cate, "field 'tv'", TextView.class);
        fragment.rvLevel2 = Utils.findRequiredViewAsType(
                source, R.id.rv_micro_lib_level2, "field 'rvLevel2'", RecyclerView.class);
        fragment.rvLevel3 = Utils.findRequiredViewAsType(
                source, R.id.rv_micro_lib_level3, "field 'rvLevel3'", RecyclerView.class);
        fragment.titleView = Utils.findRequiredView(source, R.id.group_micro_lib_cate_title, "field 'titleView'");
        // One view serves both as the btnTopCate field and as the target of the onCateClick
        // listener.
        View view = Utils.findRequiredView(source, R.id.btn_cate_micro_lib_cate, "field 'btnTopCate' and method 'onCateClick'");
        fragment.btnTopCate = view;
        btnCateClick = view;
        // The debouncing listener ignores further clicks that arrive before the current one has
        // finished being handled.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                fragment.onCateClick();
            }
        });
        View view2 = Utils.findRequiredView(source, R.id.btn_return_micro_lib_cate, "method 'onReturnClick'");
        btnReturnClick = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                fragment.onReturnClick();
            }
        });
    }

    @Override
    public void unbind() {
        MicroLibCateFragment f = fragment;

        // A second unbind throws, because the fragment reference is cleared on the first.
        if (f == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        // Nulling the reference first is what lets a repeated unbind be detected.
        fragment = null;

        f.srl = null;
        f.tv = null;
        f.rvLevel2 = null;
        f.rvLevel3 = null;
        f.titleView = null;
        f.btnTopCate = null;

        // Removing the listeners drops the anonymous classes that hold the fragment, so the views
        // no longer keep it reachable.
        btnCateClick.setOnClickListener(null);
        btnCateClick = null;
        btnReturnClick.setOnClickListener(null);
        btnReturnClick = null;
    }
}
