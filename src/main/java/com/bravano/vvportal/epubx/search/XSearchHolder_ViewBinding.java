/*
 * Fills the two TextView fields of a search row holder from its item view and clears them again on
 * unbind. findRequiredViewAsType throws if either id is missing or its view has another type.
 */
package com.bravano.vvportal.epubx.search;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class XSearchHolder_ViewBinding implements Unbinder {
  private XSearchHolder target;

  public XSearchHolder_ViewBinding(XSearchHolder target, View source) {
    this.target = target;

    target.mTvChapter = Utils.findRequiredViewAsType(source, R.id.tv_epubx_search_chapter, "field 'mTvChapter'", TextView.class);
    target.mTtvResult = Utils.findRequiredViewAsType(source, R.id.tv_epubx_search_result, "field 'mTtvResult'", TextView.class);
  }

  @Override
  public void unbind() {
    XSearchHolder target = this.target;
    // A second unbind is refused, since target is nulled just below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvChapter = null;
    target.mTtvResult = null;
  }
}
