/*
 * Attaches the fragment's RecyclerView field and routes clicks on the return button to
 * onReturnClick through a DebouncingOnClickListener. unbind drops the field, detaches the listener
 * and refuses a second call.
 */
package com.bravano.vvportal.epubx.toolbar;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class FontPageFragment_ViewBinding implements Unbinder {
  private FontPageFragment target;

  private View returnButton;

  public FontPageFragment_ViewBinding(final FontPageFragment target, View source) {
    this.target = target;

    View view;
    target.rv = Utils.findRequiredViewAsType(source, R.id.rv_font_page, "field 'rv'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btn_return_font_page, "method 'onReturnClick'");
    // Kept so that unbind can remove the click listener set here.
    returnButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onReturnClick();
      }
    });
  }

  @Override
  public void unbind() {
    FontPageFragment target = this.target;
    // target is nulled right after this check, so calling unbind again throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rv = null;

    returnButton.setOnClickListener(null);
    returnButton = null;
  }
}
