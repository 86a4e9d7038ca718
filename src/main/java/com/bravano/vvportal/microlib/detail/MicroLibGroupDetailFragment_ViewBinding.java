/*
 * Looks up the views of the group detail layout in the given root view and stores them on the
 * fragment, then reads the title bar height in pixels from resources. The fragment's fields stay
 * usable until unbind, which nulls the seven view fields and allows only one call.
 */
package com.bravano.vvportal.microlib.detail;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;
import com.flyco.tablayout.SlidingTabLayout;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.StickyHeaderLayout;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;

public class MicroLibGroupDetailFragment_ViewBinding implements Unbinder {
  private MicroLibGroupDetailFragment target;

  public MicroLibGroupDetailFragment_ViewBinding(MicroLibGroupDetailFragment target, View source) {
    this.target = target;

    // Each required lookup fails at bind time if the id is missing or the view is not of the given
    // class, so layout changes show up as soon as the view is created.
    target.nsll = Utils.findRequiredViewAsType(source, R.id.nsll_micro_lib_group_detail, "field 'nsll'", StickyHeaderLayout.class);
    target.tvIntro = Utils.findRequiredViewAsType(source, R.id.tv_micro_lib_group_detail_intro, "field 'tvIntro'", TextView.class);
    target.ivCover = Utils.findRequiredViewAsType(source, R.id.iv_micro_lib_group_detail, "field 'ivCover'", NetworkImageView.class);
    target.stb = Utils.findRequiredViewAsType(source, R.id.stb_micro_lib_group_detail, "field 'stb'", SuperTitleBar.class);
    target.tabGroup = Utils.findRequiredView(source, R.id.tab_micro_lib_group_detail, "field 'tabGroup'");
    target.stl = Utils.findRequiredViewAsType(source, R.id.stl_micro_lib_group_detail, "field 'stl'", SlidingTabLayout.class);
    target.pager = Utils.findRequiredViewAsType(source, R.id.pager_micro_lib_group_detail, "field 'pager'", ViewPager.class);

    Context context = source.getContext();
    Resources res = context.getResources();

    // Converted to whole pixels for the current display density; it is a plain int, so unbind
    // leaves it set.
    target.titleHeight = res.getDimensionPixelSize(R.dimen.title_bar_height);
  }

  @Override
  public void unbind() {
    MicroLibGroupDetailFragment target = this.target;
    // A second unbind on the same binding fails here rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nsll = null;
    target.tvIntro = null;
    target.ivCover = null;
    target.stb = null;
    target.tabGroup = null;
    target.stl = null;
    target.pager = null;
  }
}
