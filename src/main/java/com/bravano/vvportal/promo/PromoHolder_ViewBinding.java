/*
 * Fills a PromoHolder's view fields from an inflated item view, and its colour and pixel-size
 * fields from resources, once at construction. The constructor looks up each required child by id
 * and casts it to the field's type. unbind() later clears only the view references, so the colour
 * and dimension ints stay on the holder.
 */
package com.bravano.vvportal.promo;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;

public class PromoHolder_ViewBinding implements Unbinder {
    private PromoHolder target;

    public PromoHolder_ViewBinding(PromoHolder target, View source) {
        this.target = target;

        // Utils.findRequiredViewAsType throws if source lacks the id or the view has another type,
        // so a layout missing any of these five ids fails here rather than at first use.
        target.iv = Utils.findRequiredViewAsType(source, R.id.iv_promo_holder, "field 'iv'", NetworkImageView.class);
        target.tvPrice = Utils.findRequiredViewAsType(source, R.id.tv_promo_holder_p, "field 'tvPrice'", TextView.class);
        target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_promo_holder_n, "field 'tvName'", TextView.class);
        target.tvCustomer = Utils.findRequiredViewAsType(source, R.id.tv_promo_holder_c, "field 'tvCustomer'", TextView.class);
        target.date = Utils.findRequiredViewAsType(source, R.id.tv_promo_holder_d, "field 'date'", TextView.class);

        // Colours and sizes are resolved through the item view's own context, so no other context
        // has to be passed in.
        Context context = source.getContext();
        Resources res = context.getResources();
        target.cOrange = ContextCompat.getColor(context, R.color.orange);
        target.cBlack = ContextCompat.getColor(context, R.color.black);

        target.height = res.getDimensionPixelSize(R.dimen.promo_data_img);

        target.cubeSize = res.getDimensionPixelSize(R.dimen.promo_data_img_cube);
    }

    @Override
    public void unbind() {
        PromoHolder target = this.target;
        // target is nulled on the first call, so a second unbind() on the same binding throws
        // here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.iv = null;
        target.tvPrice = null;
        target.tvName = null;
        target.tvCustomer = null;
        target.date = null;
    }
}
