/*
 * Copies three dimension resources into a ContainerMediaCTL's public fields as whole pixel sizes;
 * it holds no views, so unbind has nothing to release.
 */
package com.bravano.vvportal.multimedia.video;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import butterknife.Unbinder;

import com.bravano.vvportal.R;

public class ContainerMediaCTL_ViewBinding implements Unbinder {
  @Deprecated
  public ContainerMediaCTL_ViewBinding(ContainerMediaCTL target, View source) {
    // The view-based form uses only the source view's Context.
    this(target, source.getContext());
  }

  public ContainerMediaCTL_ViewBinding(ContainerMediaCTL target, Context context) {
    Resources res = context.getResources();
    target.mBottomHeight = res.getDimensionPixelSize(R.dimen.bottom_bar_height);
    target.mBLHeight = res.getDimensionPixelSize(R.dimen.line_1px);
    target.mGroupHeight = res.getDimensionPixelSize(R.dimen.multimedia_ctl_height);
  }

  @Override
  public void unbind() {
  }
}
