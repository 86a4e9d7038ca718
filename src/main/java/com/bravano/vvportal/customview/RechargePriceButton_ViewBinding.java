/*
 * Binds RechargePriceButton's two text views and price colour from a source view, and fails if
 * either view is missing or of the wrong type. unbind clears the view fields once and forgets the
 * target, so a second call throws; the int colour stays set.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class RechargePriceButton_ViewBinding implements Unbinder {
  private RechargePriceButton target;

  public RechargePriceButton_ViewBinding(RechargePriceButton target, View source) {
    this.target = target;

    target.tvReal = Utils.findRequiredViewAsType(source, R.id.tv_recharge_price_real, "field 'tvReal'", TextView.class);
    target.tvVir = Utils.findRequiredViewAsType(source, R.id.tv_recharge_price_virtual, "field 'tvVir'", TextView.class);
    Context context = source.getContext();
    target.priceColor = ContextCompat.getColor(context, R.color.c_ff9631);
  }

  @Override
  public void unbind() {
    RechargePriceButton target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvReal = null;
    target.tvVir = null;
  }
}
