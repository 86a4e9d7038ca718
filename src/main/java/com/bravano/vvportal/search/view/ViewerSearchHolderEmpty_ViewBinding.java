/*
 * Fills ViewerSearchHolderEmpty's text view, highlight color and format string from the item view.
 * The resources come from the item view's context, so they follow that view's configuration.
 * unbind clears only the view field, leaving the color and string in place, and a second call
 * throws.
 */
package com.bravano.vvportal.search.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class ViewerSearchHolderEmpty_ViewBinding implements Unbinder {
    private ViewerSearchHolderEmpty target;

    public ViewerSearchHolderEmpty_ViewBinding(ViewerSearchHolderEmpty target, View source) {
        this.target = target;

        // The lookup fails if the item layout has no view with this id or if that view is not a
        // TextView.
        target.tv = Utils.findRequiredViewAsType(source, R.id.tv_viewer_search_empty_result, "field 'tv'", TextView.class);

        Context context = source.getContext();
        Resources res = context.getResources();
        target.highlightColor = ContextCompat.getColor(context, R.color.search_list_highlight);
        target.emptyFormat = res.getString(R.string.sts_20012);
    }

    @Override
    public void unbind() {
        ViewerSearchHolderEmpty target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tv = null;
    }
}
