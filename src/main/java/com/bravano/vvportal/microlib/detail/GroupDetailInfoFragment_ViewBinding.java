/*
 * Attaches the WebView container from GroupDetailInfoFragment's layout to its containerWeb field,
 * throwing if the id is missing, and clears the field on unbind.
 */
package com.bravano.vvportal.microlib.detail;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class GroupDetailInfoFragment_ViewBinding implements Unbinder {
    private GroupDetailInfoFragment target;

    public GroupDetailInfoFragment_ViewBinding(GroupDetailInfoFragment target, View source) {
        this.target = target;

        target.containerWeb = Utils.findRequiredViewAsType(source, R.id.container_group_detail_webview, "field 'containerWeb'", ViewGroup.class);
    }

    @Override
    public void unbind() {
        GroupDetailInfoFragment target = this.target;
        // A second unbind throws, because the first call has already dropped the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.containerWeb = null;
    }
}
