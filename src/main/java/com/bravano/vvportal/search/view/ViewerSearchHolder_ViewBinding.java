/*
 * Binds the tvPageNo and tvResult TextViews of a ViewerSearchHolder from a source view and nulls
 * them again on unbind, which may run once only.
 */
package com.bravano.vvportal.search.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class ViewerSearchHolder_ViewBinding implements Unbinder {
  private ViewerSearchHolder target;

  public ViewerSearchHolder_ViewBinding(ViewerSearchHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from source or is not a TextView, and the
    // quoted field name goes into that message.
    target.tvPageNo = Utils.findRequiredViewAsType(source, R.id.tv_viewer_search_page_no, "field 'tvPageNo'", TextView.class);
    target.tvResult = Utils.findRequiredViewAsType(source, R.id.tv_viewer_search_result, "field 'tvResult'", TextView.class);
  }

  @Override
  public void unbind() {
    ViewerSearchHolder target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvPageNo = null;
    target.tvResult = null;
  }
}
