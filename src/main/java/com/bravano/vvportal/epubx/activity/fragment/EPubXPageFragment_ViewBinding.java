/*
 * Looks up the six views EPubXPageFragment uses by resource id in the inflated page layout and
 * writes them into its public fields; unbind sets them back to null. The fragment gets this object
 * from ButterKnife.bind in onCreateView and calls unbind in onDestroyView.
 */
package com.bravano.vvportal.epubx.activity.fragment;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;
import com.bravano.vvportal.epubx.util.PinchImageView;

public class EPubXPageFragment_ViewBinding implements Unbinder {
    private EPubXPageFragment target;

    public EPubXPageFragment_ViewBinding(EPubXPageFragment target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing or the view has another type, so
        // fragment_epubx_page must contain all six.
        target.mChapterNameTop2 = Utils.findRequiredViewAsType(source, R.id.top2, "field 'mChapterNameTop2'", RelativeLayout.class);
        target.mPageNumBootom2 = Utils.findRequiredViewAsType(source, R.id.bottom2, "field 'mPageNumBootom2'", RelativeLayout.class);
        target.mChapterNameView = Utils.findRequiredViewAsType(source, R.id.chapter_name2, "field 'mChapterNameView'", TextView.class);
        target.mPageNumViewL = Utils.findRequiredViewAsType(source, R.id.page_num_left2, "field 'mPageNumViewL'", TextView.class);
        target.mPageNumViewR = Utils.findRequiredViewAsType(source, R.id.page_num_right2, "field 'mPageNumViewR'", TextView.class);
        target.mImageView = Utils.findRequiredViewAsType(source, R.id.show_webimage_imageview2, "field 'mImageView'", PinchImageView.class);
    }

    @Override
    public void unbind() {
        EPubXPageFragment target = this.target;
        // The target is nulled before the fields are cleared, so a second unbind throws. The
        // fragment's null checks on these fields depend on this clearing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mChapterNameTop2 = null;
        target.mPageNumBootom2 = null;
        target.mChapterNameView = null;
        target.mPageNumViewL = null;
        target.mPageNumViewR = null;
        target.mImageView = null;
    }
}
