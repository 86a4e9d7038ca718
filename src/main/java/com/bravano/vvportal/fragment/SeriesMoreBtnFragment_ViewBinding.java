/*
 * Looks up the list, the title bar and the touch layer by their ids in the inflated layout and
 * puts them into the fields of SeriesMoreBtnFragment that carry @BindView. ButterKnife.bind in
 * onCreateView creates this binder, and onDestroyView calls unbind.
 */
package com.bravano.vvportal.fragment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.multimedia.video.TouchHelperView;

public class SeriesMoreBtnFragment_ViewBinding implements Unbinder {
    private SeriesMoreBtnFragment target;

    public SeriesMoreBtnFragment_ViewBinding(SeriesMoreBtnFragment target, View source) {
        this.target = target;

        target.rv = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rv_special_more, "field 'rv'", RecyclerView.class);
        target.stb = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.stb_special_more, "field 'stb'", SuperTitleBar.class);
        target.mTouchLayer = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.touch_layer_special_more, "field 'mTouchLayer'", TouchHelperView.class);
    }

    @Override
    public void unbind() {
        SeriesMoreBtnFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is nulled first, so a second unbind throws at the check above instead of clearing
        // the fields again.
        this.target = null;

        target.rv = null;
        target.stb = null;
        target.mTouchLayer = null;
    }
}
