/*
 * Binds the views of SpecialDetailFragment's layout into its fields and wires its click handlers,
 * then releases both on unbind. The constructor looks up each view by id under source, casting
 * where the field has a specific type. It keeps every clickable view in a field of its own so
 * unbind can remove that view's listener. The fragment's bound fields are usable only between
 * construction and unbind; after unbind they are all null. unbind may run only once per instance,
 * and a second call throws.
 */
package com.bravano.vvportal.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.StickyHeaderLayout;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;

public class SpecialDetailFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind and used there as the one-time guard.
   */
  private SpecialDetailFragment target;

  /**
   * Each of the eight view fields below holds a view that got a click listener in the constructor;
   * unbind needs them because by the time it detaches listeners it has already nulled the target's
   * own fields.
   */
  private View viewTopBookcase;

  private View viewFilter;

  private View viewOrder;

  private View viewGroupFilter;

  private View viewGps;

  private View viewBotBookcase;

  private View viewBotAction;

  private View viewBotTrial;

  /**
   * Lookups run in a fixed order, and findRequiredView throws an exception naming the quoted field
   * and method when an id is absent from source. A layout missing any id aborts binding part way
   * and leaves the earlier fields already set.
   */
  public SpecialDetailFragment_ViewBinding(final SpecialDetailFragment target, View source) {
    this.target = target;

    View view;
    target.ivBG = Utils.findRequiredViewAsType(source, R.id.iv_special_detail_bg, "field 'ivBG'", NetworkImageView.class);
    target.stb = Utils.findRequiredViewAsType(source, R.id.stb_special_detail, "field 'stb'", SuperTitleBar.class);
    target.nsll = Utils.findRequiredViewAsType(source, R.id.ns_layout_special_detail, "field 'nsll'", StickyHeaderLayout.class);
    target.titleBg = Utils.findRequiredView(source, R.id.view_special_detail_title_bg, "field 'titleBg'");
    target.tvTopBuyCount = Utils.findRequiredViewAsType(source, R.id.tv_special_detail_count, "field 'tvTopBuyCount'", TextView.class);
    target.tvSubTitle = Utils.findRequiredViewAsType(source, R.id.tv_special_detail_sub_title, "field 'tvSubTitle'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_special_detail_title, "field 'tvTitle'", TextView.class);
    // This top bookcase button and the bottom one both call onBookcaseClick with no argument, so
    // that handler cannot tell which of the two was tapped.
    view = Utils.findRequiredView(source, R.id.btn_special_detail_top_bookcase, "field 'tvTopBookcase' and method 'onBookcaseClick'");
    // castView reuses the view just found instead of a second lookup, so one object serves as both
    // the field and the click target.
    target.tvTopBookcase = Utils.castView(view, R.id.btn_special_detail_top_bookcase, "field 'tvTopBookcase'", TextView.class);
    viewTopBookcase = view;
    // DebouncingOnClickListener suppresses a rapid repeat tap, so a double tap does not run the
    // handler twice. The listener captures the constructor's final target parameter, not the
    // field.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBookcaseClick();
      }
    });
    target.tvContentTitle = Utils.findRequiredViewAsType(source, R.id.tv_special_detail_content_title, "field 'tvContentTitle'", TextView.class);
    target.tvContentBuyCount = Utils.findRequiredViewAsType(source, R.id.tv_special_detail_content_count, "field 'tvContentBuyCount'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_special_detail_filter, "field 'btnFilter' and method 'onBtnFilterClick'");
    // Assigned directly with no cast, unlike the bookcase and action buttons, which go through
    // castView.
    target.btnFilter = view;
    viewFilter = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnFilterClick();
      }
    });
    target.tvFilter = Utils.findRequiredViewAsType(source, R.id.tv_special_filter, "field 'tvFilter'", TextView.class);
    target.tvFilterCount = Utils.findRequiredViewAsType(source, R.id.tv_special_detail_filter_count, "field 'tvFilterCount'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_special_detail_order, "field 'btnOrder' and method 'onBtnOrderClick'");
    target.btnOrder = view;
    viewOrder = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnOrderClick();
      }
    });
    target.tvOrder = Utils.findRequiredViewAsType(source, R.id.tv_special_order, "field 'tvOrder'", TextView.class);
    target.ivOrder = Utils.findRequiredViewAsType(source, R.id.iv_special_order, "field 'ivOrder'", ImageView.class);
    target.blBtn = Utils.findRequiredView(source, R.id.bl_special_detail_btn, "field 'blBtn'");
    view = Utils.findRequiredView(source, R.id.group_filter, "field 'groupFilter' and method 'onGroupFilterClick'");
    target.groupFilter = view;
    viewGroupFilter = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onGroupFilterClick();
      }
    });
    target.groupContentTitle = Utils.findRequiredView(source, R.id.group_special_detail_content_title, "field 'groupContentTitle'");
    target.rvFilter = Utils.findRequiredViewAsType(source, R.id.rv_special_filter, "field 'rvFilter'", RecyclerView.class);
    target.containerWebView = Utils.findRequiredViewAsType(source, R.id.container_special_webview, "field 'containerWebView'", ViewGroup.class);
    target.rvDetail = Utils.findRequiredViewAsType(source, R.id.rv_special_detail, "field 'rvDetail'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btn_special_detail_gps, "field 'btnGPS' and method 'onClickGPS'");
    target.btnGPS = view;
    viewGps = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickGPS();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_special_bot_bookcase, "field 'tvBotBookcase' and method 'onBookcaseClick'");
    target.tvBotBookcase = Utils.castView(view, R.id.btn_special_bot_bookcase, "field 'tvBotBookcase'", TextView.class);
    viewBotBookcase = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBookcaseClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_special_bot_action, "field 'tvBotAction' and method 'onActionClick'");
    target.tvBotAction = Utils.castView(view, R.id.btn_special_bot_action, "field 'tvBotAction'", TextView.class);
    viewBotAction = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onActionClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_special_bot_trial, "field 'btnBotTrial' and method 'onTrialClick'");
    target.btnBotTrial = view;
    viewBotTrial = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTrialClick();
      }
    });
    target.btnGroup = Utils.findRequiredView(source, R.id.group_special_detail_btn, "field 'btnGroup'");
    target.glLeft = Utils.findRequiredViewAsType(source, R.id.gl_special_detail_btn_left, "field 'glLeft'", Guideline.class);
    target.glRight = Utils.findRequiredViewAsType(source, R.id.gl_special_detail_btn_right, "field 'glRight'", Guideline.class);
    target.btnTitleBgReturn = Utils.findRequiredView(source, R.id.btn_special_detail_title_bg_return, "field 'btnTitleBgReturn'");
    target.btnTitleBgShare = Utils.findRequiredView(source, R.id.btn_special_detail_title_bg_share, "field 'btnTitleBgShare'");
    target.tvTitleBgTitle = Utils.findRequiredViewAsType(source, R.id.tv_special_detail_title_bg_title, "field 'tvTitleBgTitle'", TextView.class);

    // Dimensions are read last, from the source view's context, so they follow that context's
    // configuration. getDimensionPixelSize turns each into a whole pixel count for the current
    // density.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.gpsWidth = res.getDimensionPixelSize(R.dimen.special_detail_gps_width);
    target.gpsHeight = res.getDimensionPixelSize(R.dimen.special_detail_gps_height);
    target.barHeight = res.getDimensionPixelSize(R.dimen.special_detail_content_bar_height);
  }

  @Override
  public void unbind() {
    // Copies target to a local and clears the field before any other work, so a second unbind call
    // hits the null check and throws.
    SpecialDetailFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling these fields lets the fragment drop its references to the view tree.
    target.ivBG = null;
    target.stb = null;
    target.nsll = null;
    target.titleBg = null;
    target.tvTopBuyCount = null;
    target.tvSubTitle = null;
    target.tvTitle = null;
    target.tvTopBookcase = null;
    target.tvContentTitle = null;
    target.tvContentBuyCount = null;
    target.btnFilter = null;
    target.tvFilter = null;
    target.tvFilterCount = null;
    target.btnOrder = null;
    target.tvOrder = null;
    target.ivOrder = null;
    target.blBtn = null;
    target.groupFilter = null;
    target.groupContentTitle = null;
    target.rvFilter = null;
    target.containerWebView = null;
    target.rvDetail = null;
    target.btnGPS = null;
    target.tvBotBookcase = null;
    target.tvBotAction = null;
    target.btnBotTrial = null;
    target.btnGroup = null;
    target.glLeft = null;
    target.glRight = null;
    target.btnTitleBgReturn = null;
    target.btnTitleBgShare = null;
    target.tvTitleBgTitle = null;

    // Removing each listener breaks the link from the views to the anonymous listeners, which hold
    // the fragment through the captured target. The view fields are then nulled so this binding
    // keeps no views either.
    viewTopBookcase.setOnClickListener(null);
    viewTopBookcase = null;
    viewFilter.setOnClickListener(null);
    viewFilter = null;
    viewOrder.setOnClickListener(null);
    viewOrder = null;
    viewGroupFilter.setOnClickListener(null);
    viewGroupFilter = null;
    viewGps.setOnClickListener(null);
    viewGps = null;
    viewBotBookcase.setOnClickListener(null);
    viewBotBookcase = null;
    viewBotAction.setOnClickListener(null);
    viewBotAction = null;
    viewBotTrial.setOnClickListener(null);
    viewBotTrial = null;
  }
}
