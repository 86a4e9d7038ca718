/*
 * Looks up the item detail fragment's views in the given root and stores them on the fragment, and
 * wires the back-to-top button and the search bar to the fragment's onBackToTop and onSearchClick.
 * Both listeners are debouncing, so quick repeat taps are collapsed. The two clickable views are
 * also kept on this binding so unbind can detach their listeners after clearing the fragment's
 * fields; a second unbind fails.
 */
package com.bravano.vvportal.microlib.detail;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;
import com.bravano.vvportal.R;

public class MicroLibItemDetailFragment_ViewBinding implements Unbinder {
  private MicroLibItemDetailFragment target;

  /**
   * Kept only so unbind can remove the listener set on it.
   */
  private View backToTopView;

  private View searchBarView;

  public MicroLibItemDetailFragment_ViewBinding(final MicroLibItemDetailFragment target,
      View source) {
    this.target = target;

    target.containerWebView = Utils.findRequiredViewAsType(source, R.id.container_item_detail_webview, "field 'containerWebView'", NestedScrollView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_ml_btt, "field 'btnBTT' and method 'onBackToTop'");
    target.btnBTT = view;
    backToTopView = view;
    // The listener holds the fragment, so it stays attached until unbind clears it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBackToTop();
      }
    });
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.micro_lib_item_detail_title, "field 'tvTitle'", TextView.class);
    target.btnReturn = Utils.findRequiredView(source, R.id.btn_micro_lib_item_detail_return, "field 'btnReturn'");
    target.groupTitle = Utils.findRequiredView(source, R.id.group_micro_lib_item_detail, "field 'groupTitle'");
    target.btnShare = Utils.findRequiredView(source, R.id.btn_micro_lib_item_detail_share, "field 'btnShare'");
    target.btnFav = Utils.findRequiredViewAsType(source, R.id.btn_micro_lib_item_detail_fav, "field 'btnFav'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.tv_micro_lib_item_detail, "field 'tvFakeSearchBar' and method 'onSearchClick'");
    // Found once as a plain View for the click listener, then cast to TextView for the field.
    target.tvFakeSearchBar = Utils.castView(view, R.id.tv_micro_lib_item_detail, "field 'tvFakeSearchBar'", TextView.class);
    searchBarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSearchClick();
      }
    });
    target.tvIntro = Utils.findRequiredViewAsType(source, R.id.micro_lib_item_detail_desc, "field 'tvIntro'", TextView.class);
    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.abl_micro_lib_item, "field 'appBarLayout'", AppBarLayout.class);
  }

  @Override
  public void unbind() {
    MicroLibItemDetailFragment target = this.target;
    // Clearing target first makes any later unbind fail instead of repeating the cleanup.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.containerWebView = null;
    target.btnBTT = null;
    target.tvTitle = null;
    target.btnReturn = null;
    target.groupTitle = null;
    target.btnShare = null;
    target.btnFav = null;
    target.tvFakeSearchBar = null;
    target.tvIntro = null;
    target.appBarLayout = null;

    // Removing the listeners releases their references to the fragment after the fields are
    // cleared.
    backToTopView.setOnClickListener(null);
    backToTopView = null;
    searchBarView.setOnClickListener(null);
    searchBarView = null;
  }
}
