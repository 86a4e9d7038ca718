/*
 * Fills XSearchEmptyHolder's result TextView by id and type, throwing if the row layout lacks it.
 * unbind clears the field, and nulling target first makes a second unbind throw
 * IllegalStateException.
 */
package com.bravano.vvportal.epubx.search;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class XSearchEmptyHolder_ViewBinding implements Unbinder {
  private XSearchEmptyHolder target;

  public XSearchEmptyHolder_ViewBinding(XSearchEmptyHolder target, View source) {
    this.target = target;

    target.mTtvResult = Utils.findRequiredViewAsType(source, R.id.tv_epubx_search_empty_result, "field 'mTtvResult'", TextView.class);
  }

  @Override
  public void unbind() {
    XSearchEmptyHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTtvResult = null;
  }
}
