/*
 * Connects the month label to the holder's tv field and routes taps on the chip root to
 * onFilterClick; unbind clears both.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class SpecialFilterMonthHolder_ViewBinding implements Unbinder {
    private SpecialFilterMonthHolder target;

    private View rootView;

    public SpecialFilterMonthHolder_ViewBinding(final SpecialFilterMonthHolder target, View source) {
        this.target = target;

        target.tv = Utils.findRequiredViewAsType(source, R.id.tv_special_filter_month, "field 'tv'", TextView.class);
        View rootViewTemp;
        // The root is kept only here, so unbind can detach its listener.
        rootView = rootViewTemp = Utils.findRequiredView(source, R.id.root_special_filter_month, "method 'onFilterClick'");
        rootViewTemp.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onFilterClick();
            }
        });
    }

    @Override
    public void unbind() {
        SpecialFilterMonthHolder target = this.target;
        // A second unbind throws because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tv = null;

        rootView.setOnClickListener(null);
        rootView = null;
    }
}
