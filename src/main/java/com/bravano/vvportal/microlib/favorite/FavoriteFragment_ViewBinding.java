/*
 * Fills FavoriteFragment's two bound view fields from an inflated layout and clears them on
 * unbind. Each lookup throws if the id is missing or has the wrong type.
 */
package com.bravano.vvportal.microlib.favorite;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.PopupFragmentTitle;

public class FavoriteFragment_ViewBinding implements Unbinder {
    private FavoriteFragment target;

    public FavoriteFragment_ViewBinding(FavoriteFragment target, View source) {
        this.target = target;

        target.pft = Utils.findRequiredViewAsType(source, R.id.pft_favorite, "field 'pft'", PopupFragmentTitle.class);
        target.rv = Utils.findRequiredViewAsType(source, R.id.rv_favorite, "field 'rv'", RecyclerView.class);
    }

    /**
     * Calling unbind a second time throws, because target has already been set to null.
     */
    @Override
    public void unbind() {
        FavoriteFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.pft = null;
        target.rv = null;
    }
}
