/*
 * Looks up the touch layer by its id in the inflated layout and puts it into
 * SeriesDetailFragment.mTouchLayer, which bindTouchCallback then uses; unbind sets the field back
 * to null.
 */
package com.bravano.vvportal.fragment;

import android.view.View;

import butterknife.Unbinder;

import com.bravano.vvportal.R;
import com.bravano.vvportal.multimedia.video.TouchHelperView;

public class SeriesDetailFragment_ViewBinding implements Unbinder {
    private SeriesDetailFragment target;

    public SeriesDetailFragment_ViewBinding(SeriesDetailFragment target, View source) {
        this.target = target;

        target.mTouchLayer = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.touch_layer_series_detail, "field 'mTouchLayer'", TouchHelperView.class);
    }

    @Override
    public void unbind() {
        SeriesDetailFragment target = this.target;
        // The first unbind nulls target, so a second call throws instead of clearing the field
        // twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTouchLayer = null;
    }
}
