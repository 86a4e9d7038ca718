/*
 * Links EPubXSearchFragment's views and click handlers. Six views are looked up by id into its
 * fields, and three views get click listeners that call onCancelBtnClick, onDelClick and
 * clickHideSearchDialog. Each listener is a DebouncingOnClickListener, which filters clicks that
 * arrive in quick succession, on top of the fragment's own ClickUtils.isFastClick checks. unbind
 * nulls the fields and then detaches the three listeners.
 */
package com.bravano.vvportal.epubx.search;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class EPubXSearchFragment_ViewBinding implements Unbinder {
  private EPubXSearchFragment target;

  /**
   * viewCancel, viewDelete and viewBack keep the clickable views so unbind can detach their
   * listeners after the fragment's fields are nulled. The back layout has no field at all.
   */
  private View viewCancel;

  private View viewDelete;

  private View viewBack;

  public EPubXSearchFragment_ViewBinding(final EPubXSearchFragment target, View source) {
    this.target = target;

    target.mTriangleView = Utils.findRequiredView(source, R.id.viewer_search_triangle, "field 'mTriangleView'");
    target.mGroupSearchContent = Utils.findRequiredView(source, R.id.group_epubx_search_content, "field 'mGroupSearchContent'");
    View view;
    view = Utils.findRequiredView(source, R.id.btn_search_cancel_epubx, "field 'mBtnCancelSearch' and method 'onCancelBtnClick'");
    // castView checks that the view found for the cancel id is a TextView, which is the field's
    // type.
    target.mBtnCancelSearch = Utils.castView(view, R.id.btn_search_cancel_epubx, "field 'mBtnCancelSearch'", TextView.class);
    viewCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCancelBtnClick();
      }
    });
    target.mEditTextSearch = Utils.findRequiredViewAsType(source, R.id.et_search_epubx, "field 'mEditTextSearch'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_search_delete_epubx, "field 'mBtnDel' and method 'onDelClick'");
    target.mBtnDel = view;
    viewDelete = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDelClick();
      }
    });
    target.mSearchResultView = Utils.findRequiredViewAsType(source, R.id.rv_epubx_search, "field 'mSearchResultView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.back_search_epubx_layout, "method 'clickHideSearchDialog'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickHideSearchDialog();
      }
    });
  }

  @Override
  public void unbind() {
    EPubXSearchFragment target = this.target;
    // Because target is nulled before anything else, a second unbind throws instead of clearing
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTriangleView = null;
    target.mGroupSearchContent = null;
    target.mBtnCancelSearch = null;
    target.mEditTextSearch = null;
    target.mBtnDel = null;
    target.mSearchResultView = null;

    viewCancel.setOnClickListener(null);
    viewCancel = null;
    viewDelete.setOnClickListener(null);
    viewDelete = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
