/*
 * Looks up the title bar and nested list of a ChannelSeriesMoreButtonHolder by id and stores them
 * in its fields; unbind nulls them again and throws if it runs a second time. No click listener is
 * set here, because the more click is wired through the title bar inside the holder.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.ChannelTitleBar;

public class ChannelSeriesMoreButtonHolder_ViewBinding implements Unbinder {
    private ChannelSeriesMoreButtonHolder target;

    public ChannelSeriesMoreButtonHolder_ViewBinding(ChannelSeriesMoreButtonHolder target, View source) {
        this.target = target;

        target.ctb = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ctb_special_column, "field 'ctb'", ChannelTitleBar.class);
        target.rv = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rv_special_column, "field 'rv'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        ChannelSeriesMoreButtonHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ctb = null;
        target.rv = null;
    }
}
