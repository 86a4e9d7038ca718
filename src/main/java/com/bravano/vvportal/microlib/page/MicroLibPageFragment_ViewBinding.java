/*
 * Connects the fragment's list and refresh views to the inflated layout. The constructor looks up
 * each required view by id and type. unbind clears the target and both fields, and a second unbind
 * throws IllegalStateException.
 */
package com.bravano.vvportal.microlib.page;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.bravano.vvportal.R;

public class MicroLibPageFragment_ViewBinding implements Unbinder {

    private MicroLibPageFragment target;

    public MicroLibPageFragment_ViewBinding(MicroLibPageFragment target, View source) {
        this.target = target;

        target.rv = Utils.findRequiredViewAsType(source, R.id.rv_micro_lib_page, "field 'rv'", RecyclerView.class);
        target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.srl_view_micro_lib_page, "field 'refreshLayout'", RefreshLayout.class);
    }

    @Override
    public void unbind() {
        MicroLibPageFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared before the fields, so any later unbind call hits the check above.
        this.target = null;

        target.rv = null;
        target.refreshLayout = null;
    }
}
