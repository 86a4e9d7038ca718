/*
 * Fills FavoriteHolder's three bound text views from the row layout and clears them on unbind.
 * Each lookup throws if the view is missing or is not a TextView.
 */
package com.bravano.vvportal.microlib.favorite;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class FavoriteHolder_ViewBinding implements Unbinder {
    private FavoriteHolder target;

    public FavoriteHolder_ViewBinding(FavoriteHolder target, View source) {
        this.target = target;

        target.tvDesc = Utils.findRequiredViewAsType(source, R.id.tv_favorite_desc, "field 'tvDesc'", TextView.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_favorite_title, "field 'tvTitle'", TextView.class);
        target.btnAction = Utils.findRequiredViewAsType(source, R.id.btn_favorite_action, "field 'btnAction'", TextView.class);
    }

    /**
     * A second unbind throws, because target has already been cleared.
     */
    @Override
    public void unbind() {
        FavoriteHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvDesc = null;
        target.tvTitle = null;
        target.btnAction = null;
    }
}
