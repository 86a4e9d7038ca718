/*
 * Binds six CanvasserFragment view fields by id, checking the type where the field needs a
 * subclass, and sends clicks on the save view to onSaveQRClick. unbind nulls those fields, removes
 * the click listener and may run only once.
 */
package com.bravano.vvportal.promo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.PopupFragmentTitle;

public class CanvasserFragment_ViewBinding implements Unbinder {
    private CanvasserFragment target;

    /**
     * Kept here because the fragment has no field for this view, and unbind needs it to remove the
     * listener.
     */
    private View saveQrView;

    public CanvasserFragment_ViewBinding(final CanvasserFragment target, View source) {
        this.target = target;

        target.pft = Utils.findRequiredViewAsType(source, R.id.pft_canvasser, "field 'pft'", PopupFragmentTitle.class);
        target.groupErr = Utils.findRequiredView(source, R.id.group_canvasser_err, "field 'groupErr'");
        target.groupSuccess = Utils.findRequiredView(source, R.id.group_canvasser_success, "field 'groupSuccess'");
        target.tvErr = Utils.findRequiredViewAsType(source, R.id.tv_err_canvasser, "field 'tvErr'", TextView.class);
        target.tvDName = Utils.findRequiredViewAsType(source, R.id.tv_canvasser_d_name, "field 'tvDName'", TextView.class);
        target.ivQR = Utils.findRequiredViewAsType(source, R.id.iv_canvasser_qr, "field 'ivQR'", ImageView.class);

        // The description names the method, so an error for a missing view points at the click
        // handler it serves.
        saveQrView = Utils.findRequiredView(source, R.id.tv_canvasser_save_qr, "method 'onSaveQRClick'");
        // DebouncingOnClickListener ignores further clicks until it is re-enabled on the main
        // thread, so a fast double tap saves only once.
        saveQrView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSaveQRClick();
            }
        });
    }

    @Override
    public void unbind() {
        CanvasserFragment target = this.target;
        // A null target means bindings were already cleared, so a second unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.pft = null;
        target.groupErr = null;
        target.groupSuccess = null;
        target.tvErr = null;
        target.tvDName = null;
        target.ivQR = null;

        // Clearing the listener drops the anonymous listener's reference to the fragment.
        saveQrView.setOnClickListener(null);
        saveQrView = null;
    }
}
