/*
 * Fills the four view fields of a font row holder and sets debounced click listeners: the action
 * text calls onBtnActionClick and the row root calls onFontClick. One found view serves as both
 * the tvAction field and the action click target. unbind clears the fields, removes both listeners
 * and throws if it is called twice.
 */
package com.bravano.vvportal.epubx.toolbar;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;

public class FontPageHolder_ViewBinding implements Unbinder {
  private FontPageHolder target;

  private View actionView;

  private View rootView;

  public FontPageHolder_ViewBinding(final FontPageHolder target, View source) {
    this.target = target;

    View view;
    target.ivFontPage = Utils.findRequiredViewAsType(source, R.id.iv_font_page, "field 'ivFontPage'", NetworkImageView.class);
    // ivSelected is declared as a plain View, so no type check is needed here.
    target.ivSelected = Utils.findRequiredView(source, R.id.iv_font_page_selected, "field 'ivSelected'");
    target.tvProgress = Utils.findRequiredViewAsType(source, R.id.tv_font_page_progress, "field 'tvProgress'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_font_page_action, "field 'tvAction' and method 'onBtnActionClick'");
    // castView checks that the found view is a TextView before it is stored, and fails with the
    // given description otherwise.
    target.tvAction = Utils.castView(view, R.id.tv_font_page_action, "field 'tvAction'", TextView.class);
    actionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnActionClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.root_holder_font_page, "method 'onFontClick'");
    rootView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFontClick();
      }
    });
  }

  @Override
  public void unbind() {
    FontPageHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivFontPage = null;
    target.ivSelected = null;
    target.tvProgress = null;
    target.tvAction = null;

    // The listeners are removed so the row views stop calling into a holder whose fields are now
    // null.
    actionView.setOnClickListener(null);
    actionView = null;
    rootView.setOnClickListener(null);
    rootView = null;
  }
}
