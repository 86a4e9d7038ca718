/*
 * Binds ViewerSearchHolderFooter's text view by the same id that the empty-result row uses. unbind
 * clears the field, and a second unbind throws.
 */
package com.bravano.vvportal.search.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class ViewerSearchHolderFooter_ViewBinding implements Unbinder {
    private ViewerSearchHolderFooter target;

    public ViewerSearchHolderFooter_ViewBinding(ViewerSearchHolderFooter target, View source) {
        this.target = target;

        target.tv = Utils.findRequiredViewAsType(source, R.id.tv_viewer_search_empty_result, "field 'tv'", TextView.class);
    }

    @Override
    public void unbind() {
        ViewerSearchHolderFooter target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tv = null;
    }
}
