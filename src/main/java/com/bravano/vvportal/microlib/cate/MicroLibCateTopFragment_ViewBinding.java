/*
 * Connects MicroLibCateTopFragment to its layout. The constructor finds the list, the title group
 * and the return button in the inflated view and writes the first two into the fragment's fields,
 * and unbind reverses this.
 */
package com.bravano.vvportal.microlib.cate;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class MicroLibCateTopFragment_ViewBinding implements Unbinder {
    private MicroLibCateTopFragment target;

    private View returnView;

    public MicroLibCateTopFragment_ViewBinding(final MicroLibCateTopFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws if the id is absent, and the quoted text names the missing
        // binding in its message.
        target.rv = Utils.findRequiredViewAsType(source, R.id.rv_cate_top, "field 'rv'", RecyclerView.class);
        target.titleView = Utils.findRequiredView(source, R.id.group_micro_lib_cate_top_title, "field 'titleView'");
        view = Utils.findRequiredView(source, R.id.btn_return_micro_lib_cate_top, "method 'onReturnClick'");
        returnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onReturnClick();
            }
        });
    }

    @Override
    public void unbind() {
        MicroLibCateTopFragment target = this.target;
        // A second unbind throws; clearing the fields and the click listener lets the views drop
        // their reference to the fragment.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rv = null;
        target.titleView = null;

        returnView.setOnClickListener(null);
        returnView = null;
    }
}
