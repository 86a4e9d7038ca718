/*
 * Finds and releases the header holder's one text view. The constructor throws if the layout lacks
 * the id or holds another view type there, and unbind() throws if it is called twice.
 */
package com.bravano.vvportal.promo;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class PromoStickyHeaderHolder_ViewBinding implements Unbinder {
    private PromoStickyHeaderHolder target;

    public PromoStickyHeaderHolder_ViewBinding(PromoStickyHeaderHolder target, View source) {
        this.target = target;

        target.tvData = Utils.findRequiredViewAsType(source, R.id.tv_promo_sticky_header_data, "field 'tvData'", TextView.class);
    }

    @Override
    public void unbind() {
        PromoStickyHeaderHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvData = null;
    }
}
