/*
 * Looks up three required child views of an item-history holder's root view by id, casts them to
 * two TextViews and a ConstraintLayout, and stores them in the holder's fields. unbind later nulls
 * those fields so the holder stops referencing the views.
 */
package com.bravano.vvportal.microlib.search;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class MicroLibItemHistoryHolder_ViewBinding implements Unbinder {
    private MicroLibItemHistoryHolder target;

    public MicroLibItemHistoryHolder_ViewBinding(MicroLibItemHistoryHolder target, View source) {
        this.target = target;

        // Utils.findRequiredViewAsType fails with the quoted field description in its message if
        // the id is missing or the view has another type.
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_micro_lib_item_his_title, "field 'tvTitle'", TextView.class);
        target.tvDesc = Utils.findRequiredViewAsType(source, R.id.tv_micro_lib_item_his_desc, "field 'tvDesc'", TextView.class);
        target.group = Utils.findRequiredViewAsType(source, R.id.group_micro_lib_his_content, "field 'group'", ConstraintLayout.class);
    }

    @Override
    public void unbind() {
        MicroLibItemHistoryHolder target = this.target;
        // target is nulled before the fields are cleared, so a second unbind on the same instance
        // finds null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvTitle = null;
        target.tvDesc = null;
        target.group = null;
    }
}
