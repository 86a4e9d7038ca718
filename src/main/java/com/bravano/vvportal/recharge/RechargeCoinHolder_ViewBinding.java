/*
 * Finds the holder's rpb view by id at bind time and nulls it on unbind. A missing or wrongly
 * typed view throws at bind time, and a second unbind throws IllegalStateException.
 */
package com.bravano.vvportal.recharge;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.RechargePriceButton;

public class RechargeCoinHolder_ViewBinding implements Unbinder {
    private RechargeCoinHolder target;

    public RechargeCoinHolder_ViewBinding(RechargeCoinHolder target, View source) {
        this.target = target;

        target.rpb = Utils.findRequiredViewAsType(source, R.id.rpb, "field 'rpb'", RechargePriceButton.class);
    }

    @Override
    public void unbind() {
        RechargeCoinHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rpb = null;
    }
}
