/*
 * Connects the year label to the holder's tv field. With no listeners to detach, unbind only
 * clears that field.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class SpecialFilterYearHolder_ViewBinding implements Unbinder {
    private SpecialFilterYearHolder target;

    public SpecialFilterYearHolder_ViewBinding(SpecialFilterYearHolder target, View source) {
        this.target = target;

        target.tv = Utils.findRequiredViewAsType(source, R.id.tv_special_filter_year, "field 'tv'", TextView.class);
    }

    @Override
    public void unbind() {
        SpecialFilterYearHolder target = this.target;
        // Guards against a second unbind, which would find target already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tv = null;
    }
}
