/*
 * Connects the views of a SpecialDetailItemHolder: each child view is looked up in the row layout
 * and stored in the holder's fields, and the play button and row root get debouncing click
 * listeners that call onPlayClick and onItemClick. unbind reverses all of it.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class SpecialDetailItemHolder_ViewBinding implements Unbinder {
    private SpecialDetailItemHolder target;

    private View playView;
    private View rootView;

    public SpecialDetailItemHolder_ViewBinding(final SpecialDetailItemHolder target, View source) {
        this.target = target;

        // The description string appears in the ButterKnife error thrown when the id is absent
        // from the layout or the view has another type.
        target.iv = Utils.findRequiredViewAsType(source, R.id.iv_special_detail_item, "field 'iv'", ImageView.class);
        View playViewTemp;
        // The play button is both stored in the holder and kept here, so its listener can be
        // cleared in unbind.
        target.btnPlay = playViewTemp = Utils.findRequiredView(source, R.id.btn_special_detail_item_play, "field 'btnPlay' and method 'onPlayClick'");
        playView = playViewTemp;
        playViewTemp.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPlayClick();
            }
        });
        target.ivLock = Utils.findRequiredViewAsType(source, R.id.iv_special_detail_item_lock, "field 'ivLock'", ImageView.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_special_detail_item_title, "field 'tvTitle'", TextView.class);
        target.tvTrial = Utils.findRequiredViewAsType(source, R.id.tv_special_detail_item_trial, "field 'tvTrial'", TextView.class);
        target.tvDownload = Utils.findRequiredViewAsType(source, R.id.tv_special_detail_item_download, "field 'tvDownload'", TextView.class);
        target.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_special_detail_item_time, "field 'tvTime'", TextView.class);
        target.tvCount = Utils.findRequiredViewAsType(source, R.id.tv_special_detail_item_count, "field 'tvCount'", TextView.class);
        target.tvRecord = Utils.findRequiredViewAsType(source, R.id.tv_special_detail_record, "field 'tvRecord'", TextView.class);

        View rootViewTemp;
        // The root view gets only a click listener and is not stored in the holder, so this
        // binding keeps the sole reference needed to detach it.
        rootView = rootViewTemp = Utils.findRequiredView(source, R.id.root_special_detail_item, "method 'onItemClick'");
        rootViewTemp.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onItemClick();
            }
        });
    }

    /**
     * Can run only once: a second call finds target null and throws. Holder fields and both
     * listeners are cleared so the views no longer point back at the holder.
     */
    @Override
    public void unbind() {
        SpecialDetailItemHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.iv = null;
        target.btnPlay = null;
        target.ivLock = null;
        target.tvTitle = null;
        target.tvTrial = null;
        target.tvDownload = null;
        target.tvTime = null;
        target.tvCount = null;
        target.tvRecord = null;

        playView.setOnClickListener(null);
        playView = null;
        rootView.setOnClickListener(null);
        rootView = null;
    }
}
