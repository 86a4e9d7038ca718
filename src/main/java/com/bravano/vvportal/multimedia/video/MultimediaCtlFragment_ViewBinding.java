/*
 * Binds the views of a MultimediaCtlFragment's layout to its fields for Butter Knife and wires
 * three of them to the fragment's click methods; unbind undoes all of it. The constructor must run
 * against an inflated source view that holds every id used, since each lookup is required and
 * fails otherwise. unbind may be called only once.
 */
package com.bravano.vvportal.multimedia.video;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class MultimediaCtlFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, which also marks this binding as used up.
   */
  private MultimediaCtlFragment target;

  /**
   * Each clickable view is kept apart from the fragment's field so unbind can detach its listener
   * after the fragment's fields are nulled.
   */
  private View view_multimedia_play;

  private View view_multimedia_close;

  private View view_media_group;

  public MultimediaCtlFragment_ViewBinding(final MultimediaCtlFragment target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails with a message naming the quoted field when the id is missing or,
    // for the typed lookups, when the view has another class.
    target.mTVCurTime = Utils.findRequiredViewAsType(source, R.id.multimedia_progress_current, "field 'mTVCurTime'", TextView.class);
    target.mTVTotalTime = Utils.findRequiredViewAsType(source, R.id.multimedia_progress_total, "field 'mTVTotalTime'", TextView.class);
    target.mIVCover = Utils.findRequiredViewAsType(source, R.id.multimedia_cover, "field 'mIVCover'", ImageView.class);
    target.mTVTitle = Utils.findRequiredViewAsType(source, R.id.multimedia_name, "field 'mTVTitle'", TextView.class);
    target.mTVAuthor = Utils.findRequiredViewAsType(source, R.id.multimedia_author, "field 'mTVAuthor'", TextView.class);
    view = Utils.findRequiredView(source, R.id.multimedia_play, "field 'mBtnPlay' and method 'clickPlayBtn'");
    target.mBtnPlay = Utils.castView(view, R.id.multimedia_play, "field 'mBtnPlay'", ImageView.class);
    view_multimedia_play = view;
    // The debouncing listener drops clicks that follow too soon after another, so a rapid double
    // tap calls clickPlayBtn once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickPlayBtn();
      }
    });
    view = Utils.findRequiredView(source, R.id.multimedia_close, "field 'mBtnClose' and method 'clickCloseBtn'");
    target.mBtnClose = view;
    view_multimedia_close = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickCloseBtn();
      }
    });
    view = Utils.findRequiredView(source, R.id.media_group, "field 'mGroup' and method 'clickCtlBar'");
    target.mGroup = view;
    view_media_group = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickCtlBar();
      }
    });
    target.mSwipeSurface = Utils.findRequiredView(source, R.id.multimedia_swipe_surface, "field 'mSwipeSurface'");
    target.mSwipeBottom = Utils.findRequiredView(source, R.id.multimedia_swipe_bottom, "field 'mSwipeBottom'");
    target.mSwipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'mSwipeLayout'", SwipeMenuLayout.class);
    target.mRLPlay = Utils.findRequiredView(source, R.id.rl_play, "field 'mRLPlay'");

    // Bar sizes are read as whole pixel sizes from dimension resources, so they follow the device
    // density.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.mGroupHeight = res.getDimensionPixelSize(R.dimen.media_ctl_height);
    target.ivCoverSize = res.getDimensionPixelSize(R.dimen.multimedia_bar_height);
  }

  @Override
  public void unbind() {
    MultimediaCtlFragment target = this.target;
    // A second unbind throws instead of running on a cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTVCurTime = null;
    target.mTVTotalTime = null;
    target.mIVCover = null;
    target.mTVTitle = null;
    target.mTVAuthor = null;
    target.mBtnPlay = null;
    target.mBtnClose = null;
    target.mGroup = null;
    target.mSwipeSurface = null;
    target.mSwipeBottom = null;
    target.mSwipeLayout = null;
    target.mRLPlay = null;

    // Listeners are removed so the views no longer hold the fragment through their click handlers.
    view_multimedia_play.setOnClickListener(null);
    view_multimedia_play = null;
    view_multimedia_close.setOnClickListener(null);
    view_multimedia_close = null;
    view_media_group.setOnClickListener(null);
    view_media_group = null;
  }
}
