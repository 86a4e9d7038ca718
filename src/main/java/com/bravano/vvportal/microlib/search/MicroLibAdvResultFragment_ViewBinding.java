/*
 * Connects the result fragment's hint text and list views to the inflated layout. The constructor
 * looks up each required view by id and type. unbind clears the target and both fields, and a
 * second unbind throws IllegalStateException.
 */
package com.bravano.vvportal.microlib.search;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class MicroLibAdvResultFragment_ViewBinding implements Unbinder {

    private MicroLibAdvResultFragment target;

    public MicroLibAdvResultFragment_ViewBinding(MicroLibAdvResultFragment target, View source) {
        this.target = target;

        target.tvHint = Utils.findRequiredViewAsType(source, R.id.tv_micro_lib_search_result, "field 'tvHint'", TextView.class);
        target.rv = Utils.findRequiredViewAsType(source, R.id.rv_micro_lib_search_result, "field 'rv'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        MicroLibAdvResultFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared before the fields, so any later unbind call hits the check above.
        this.target = null;

        target.tvHint = null;
        target.rv = null;
    }
}
