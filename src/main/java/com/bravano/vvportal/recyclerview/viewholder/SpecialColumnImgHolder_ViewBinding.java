/*
 * Connects SpecialColumnImgHolder to its layout. The constructor finds the split view, cover, two
 * price texts, title, subtitle, update time and daily text by id and assigns them to the holder,
 * then routes clicks on the card root to onSpecialImgClick. unbind clears each of these fields,
 * detaches the click listener and throws if it has already run. Every lookup is a required one, so
 * a layout that lacks any of these ids makes the constructor throw.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;

public class SpecialColumnImgHolder_ViewBinding implements Unbinder {
    private SpecialColumnImgHolder target;

    private View rootSpecialImg;

    public SpecialColumnImgHolder_ViewBinding(final SpecialColumnImgHolder target, View source) {
        this.target = target;

        View view;
        // The split view is looked up without a type check because the holder needs only a plain
        // View to set its height.
        target.splitView = butterknife.internal.Utils.findRequiredView(source, R.id.inside_split_special_column, "field 'splitView'");
        target.iv = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.iv_special_img, "field 'iv'", NetworkImageView.class);
        target.tvOriPrice = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tv_special_img_ori_price, "field 'tvOriPrice'", TextView.class);
        target.tvCurPrice = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tv_special_img_cur_price, "field 'tvCurPrice'", TextView.class);
        target.tvTitle = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tv_special_img_title, "field 'tvTitle'", TextView.class);
        target.tvSubTitle = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tv_special_img_sub_title, "field 'tvSubTitle'", TextView.class);
        target.tvUpdTime = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tv_special_img_upd_time, "field 'tvUpdTime'", TextView.class);
        target.tvDaily = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tv_special_img_daily, "field 'tvDaily'", TextView.class);
        view = butterknife.internal.Utils.findRequiredView(source, R.id.root_special_img, "method 'onSpecialImgClick'");
        rootSpecialImg = view;
        // The debouncing listener drops a click that comes too soon after the last one, before the
        // holder's own fast-click check even runs.
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSpecialImgClick();
            }
        });
    }

    @Override
    public void unbind() {
        SpecialColumnImgHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.splitView = null;
        target.iv = null;
        target.tvOriPrice = null;
        target.tvCurPrice = null;
        target.tvTitle = null;
        target.tvSubTitle = null;
        target.tvUpdTime = null;
        target.tvDaily = null;

        // rootSpecialImg is kept only so that this listener can be removed here.
        rootSpecialImg.setOnClickListener(null);
        rootSpecialImg = null;
    }
}
