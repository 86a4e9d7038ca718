/*
 * Fills ShowAltFragment's text, bubble and scroll view fields from the inflated layout, and makes
 * taps on the alt background call clickHideAltDialog. unbind clears those three fields and removes
 * the background listener so it no longer holds the fragment. It throws if called a second time.
 */
package com.bravano.vvportal.epubx.activity.fragment;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.BubbleLayout;

public class ShowAltFragment_ViewBinding implements Unbinder {
    private ShowAltFragment target;

    private View backgroundView;

    public ShowAltFragment_ViewBinding(final ShowAltFragment target, View source) {
        this.target = target;

        // A missing id or a view of another type throws here, naming the field in the message.
        target.tvAlt = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tv_viewer_alt, "field 'tvAlt'", TextView.class);
        target.bubbleLayout = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.bubble_epubx_alt, "field 'bubbleLayout'", BubbleLayout.class);
        target.altScrollview = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.epubx_alt_scrollview, "field 'altScrollview'", ScrollView.class);

        View view;
        view = butterknife.internal.Utils.findRequiredView(source, R.id.viewer_alt_background, "method 'clickHideAltDialog'");
        backgroundView = view;
        // This debounce runs before clickHideAltDialog, which adds its own fast-click check.
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View p) {
                target.clickHideAltDialog();
            }
        });
    }

    @Override
    public void unbind() {
        ShowAltFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.tvAlt = null;
        target.bubbleLayout = null;
        target.altScrollview = null;

        backgroundView.setOnClickListener(null);
        backgroundView = null;
    }
}
