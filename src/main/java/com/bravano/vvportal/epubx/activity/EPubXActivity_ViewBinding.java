/*
 * Binds three views of an EPubXActivity from a source view tree by resource id, writes them into
 * the activity's fields, and clears those fields again in unbind. The constructor must run before
 * unbind. The target reference is nulled on the first unbind, so a second call throws instead of
 * clearing twice.
 */
package com.bravano.vvportal.epubx.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;
import com.bravano.vvportal.epubx.activity.view.CustomViewPager;

public class EPubXActivity_ViewBinding implements Unbinder {
    private EPubXActivity target;

    public EPubXActivity_ViewBinding(EPubXActivity target, View source) {
        this.target = target;

        // Each lookup fails at once if the id is missing from the layout or the view has another
        // type, so the activity's layout must contain all three views.
        target.mLeftBookmark = Utils.findRequiredViewAsType(source, R.id.left_bookmark2, "field 'mLeftBookmark'", ImageView.class);
        target.rootGroup = Utils.findRequiredViewAsType(source, R.id.root_epub_x2, "field 'rootGroup'", ViewGroup.class);
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.vpager, "field 'mViewPager'", CustomViewPager.class);
    }

    @Override
    public void unbind() {
        EPubXActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mLeftBookmark = null;
        target.rootGroup = null;
        target.mViewPager = null;
    }
}
