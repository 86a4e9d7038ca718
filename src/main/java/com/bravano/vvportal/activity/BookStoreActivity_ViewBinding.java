/*
 * Looks up five views of the book store screen by id and stores them in the activity's fields,
 * then clears them again. The constructor fills every field from the given root view. unbind nulls
 * the same fields and may run only once.
 */
package com.bravano.vvportal.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.BookStoreBottomBar;
import com.bravano.vvportal.customview.ScrollableViewPager;
import com.bravano.vvportal.multimedia.video.ContainerMediaCTL;
import com.bravano.vvportal.multimedia.video.TouchHelperView;

public class BookStoreActivity_ViewBinding implements Unbinder {
  private BookStoreActivity target;

  public BookStoreActivity_ViewBinding(BookStoreActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent from the root view, or if the view is not of the
    // stated class, so a layout without one of these views fails while binding.
    target.mTouchLayer = Utils.findRequiredViewAsType(source, R.id.book_store_touch_layer, "field 'mTouchLayer'", TouchHelperView.class);
    target.backgroundView = Utils.findRequiredView(source, R.id.background_book_store, "field 'backgroundView'");
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.vp_book_store, "field 'mViewPager'", ScrollableViewPager.class);
    target.mBookStoreBottomBar = Utils.findRequiredViewAsType(source, R.id.book_store_bottom_bar, "field 'mBookStoreBottomBar'", BookStoreBottomBar.class);
    target.mContainerCtl = Utils.findRequiredViewAsType(source, R.id.frag_container_media_ctl_book_store, "field 'mContainerCtl'", ContainerMediaCTL.class);
  }

  @Override
  public void unbind() {
    BookStoreActivity target = this.target;
    // The target is cleared before the fields, so a second unbind finds no target and throws
    // instead of silently running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTouchLayer = null;
    target.backgroundView = null;
    target.mViewPager = null;
    target.mBookStoreBottomBar = null;
    target.mContainerCtl = null;
  }
}
