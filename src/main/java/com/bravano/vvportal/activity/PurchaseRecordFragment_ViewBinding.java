/*
 * Binds the fragment's title bar and record list from its root view, and nulls both fields again
 * on unbind. Either lookup throws if its id is missing or has the wrong type.
 */
package com.bravano.vvportal.activity;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.PopupFragmentTitle;

public class PurchaseRecordFragment_ViewBinding implements Unbinder {
  private PurchaseRecordFragment target;

  public PurchaseRecordFragment_ViewBinding(PurchaseRecordFragment target, View source) {
    this.target = target;

    target.pft = Utils.findRequiredViewAsType(source, R.id.pft_purchase_record, "field 'pft'", PopupFragmentTitle.class);
    target.rv = Utils.findRequiredViewAsType(source, R.id.rv_purchase_record, "field 'rv'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    PurchaseRecordFragment target = this.target;
    // The target is nulled first, so calling unbind a second time throws instead of repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pft = null;
    target.rv = null;
  }
}
