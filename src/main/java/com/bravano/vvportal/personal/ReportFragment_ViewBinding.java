/*
 * Looks up ReportFragment's web view container by id, checked as a ViewGroup, and clears it on
 * unbind; a second unbind throws because the target is already null.
 */
package com.bravano.vvportal.personal;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class ReportFragment_ViewBinding implements Unbinder {
    private ReportFragment target;

    public ReportFragment_ViewBinding(ReportFragment target, View source) {
        this.target = target;

        target.webViewContainer = Utils.findRequiredViewAsType(source, R.id.container_webview_report, "field 'webViewContainer'", ViewGroup.class);
    }

    @Override
    public void unbind() {
        ReportFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.webViewContainer = null;
    }
}
