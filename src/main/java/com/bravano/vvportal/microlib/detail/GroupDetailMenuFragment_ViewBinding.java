/*
 * Attaches the list view from GroupDetailMenuFragment's layout to its rv field, throwing if the id
 * is missing, and sets it back to null on unbind.
 */
package com.bravano.vvportal.microlib.detail;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class GroupDetailMenuFragment_ViewBinding implements Unbinder {
    private GroupDetailMenuFragment target;

    public GroupDetailMenuFragment_ViewBinding(GroupDetailMenuFragment target, View source) {
        this.target = target;

        target.rv = Utils.findRequiredViewAsType(source, R.id.rv_group_detail_menu, "field 'rv'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        GroupDetailMenuFragment target = this.target;
        // Calling unbind twice throws, since the first call clears the target reference.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rv = null;
    }
}
