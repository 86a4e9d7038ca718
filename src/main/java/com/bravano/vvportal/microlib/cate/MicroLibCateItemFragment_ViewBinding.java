/*
 * Connects MicroLibCateItemFragment to its inflated layout: the constructor finds the required
 * list, title, refresh layout and title group in the root and stores them in the fragment's
 * fields, then wires the return button to onReturnClick. unbind clears those fields and removes
 * the listener.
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

public class MicroLibCateItemFragment_ViewBinding implements Unbinder {
    private MicroLibCateItemFragment fragment;

    private View btnReturn;

    public MicroLibCateItemFragment_ViewBinding(final MicroLibCateItemFragment fragment, View source) {
        this.fragment = fragment;

        // Each lookup throws if the id is missing or the view's type does not match, so a layout
        // mismatch fails when the view is bound.
        fragment.rv = Utils.findRequiredViewAsType(
                source, R.id.rv_micro_lib_cate_item, "field 'rv'", RecyclerView.class);
        fragment.tvTitle = Utils.findRequiredViewAsType(
                source, R.id.tv_micro_lib_cate_item, "field 'tvTitle'", TextView.class);
        fragment.srl = Utils.findRequiredViewAsType(
                source, R.id.srl_micro_lib_item, "field 'srl'", SmartRefreshLayout.class);
        fragment.groupTitle = Utils.findRequiredView(source, R.id.group_micro_lib_cate_item_title, "field 'groupTitle'");
        View view = Utils.findRequiredView(source, R.id.btn_return_micro_lib_cate_item, "method 'onReturnClick'");
        btnReturn = view;
        // The debouncing listener drops clicks that arrive before the current one has been
        // handled.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                fragment.onReturnClick();
            }
        });
    }

    @Override
    public void unbind() {
        MicroLibCateItemFragment f = fragment;

        // Calling unbind twice throws, because the first call clears the fragment reference.
        if (f == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        fragment = null;
        f.rv = null;
        f.tvTitle = null;
        f.srl = null;
        f.groupTitle = null;

        // Removing the listener releases the anonymous class that holds the fragment.
        btnReturn.setOnClickListener(null);
        btnReturn = null;
    }
}
