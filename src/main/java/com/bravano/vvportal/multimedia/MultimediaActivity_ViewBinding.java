/*
 * Wires a MultimediaActivity to its inflated layout. The constructor looks up each required view
 * under a source view and stores it in the activity's fields, attaches the share click handler,
 * and reads one dimension resource. unbind reverses this once: it clears the view fields and
 * detaches the click listener, so the activity no longer holds the views.
 */
package com.bravano.vvportal.multimedia;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.ScrollableViewPager;
import com.bravano.vvportal.customview.multimedia.MultimediaCircleIndicator;

public class MultimediaActivity_ViewBinding implements Unbinder {
  private MultimediaActivity target;

  /**
   * Kept because it carries a click listener that unbind must remove; the other views are only
   * assigned to the target.
   */
  private View shareView;

  public MultimediaActivity_ViewBinding(final MultimediaActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is absent under source, and the quoted text names the failing
    // field in that error; the AsType variants also cast the view to the given class.
    target.mBtnPlay = Utils.findRequiredViewAsType(source, R.id.btn_multimedia_play, "field 'mBtnPlay'", ImageView.class);
    target.mBtnRepeatMode = Utils.findRequiredViewAsType(source, R.id.btn_multimedia_repeat_mode, "field 'mBtnRepeatMode'", ImageView.class);
    target.mBtnPlaylist = Utils.findRequiredView(source, R.id.btn_multimedia_play_list, "field 'mBtnPlaylist'");
    target.mBtnPrev = Utils.findRequiredView(source, R.id.btn_multimedia_prev, "field 'mBtnPrev'");
    target.mBtnNext = Utils.findRequiredView(source, R.id.btn_multimedia_next, "field 'mBtnNext'");
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.sb_multimedia, "field 'mSeekBar'", SeekBar.class);
    target.mTVCurTime = Utils.findRequiredViewAsType(source, R.id.tv_multimedia_cur_time, "field 'mTVCurTime'", TextView.class);
    target.mTVTotalTime = Utils.findRequiredViewAsType(source, R.id.tv_multimedia_total_time, "field 'mTVTotalTime'", TextView.class);
    target.mIndicator = Utils.findRequiredViewAsType(source, R.id.indicator_multimedia, "field 'mIndicator'", MultimediaCircleIndicator.class);
    target.mBtnBack = Utils.findRequiredView(source, R.id.btn_multimedia_back, "field 'mBtnBack'");
    target.mTVTitle = Utils.findRequiredViewAsType(source, R.id.tv_multimedia_title, "field 'mTVTitle'", TextView.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.vp_multimedia, "field 'mViewPager'", ScrollableViewPager.class);
    target.mIVBlur = Utils.findRequiredViewAsType(source, R.id.iv_multimedia_blur, "field 'mIVBlur'", ImageView.class);
    target.mTVRepeatHint = Utils.findRequiredViewAsType(source, R.id.tv_multimedia_repeat_hint, "field 'mTVRepeatHint'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_multimedia_share, "method 'onShareClick'");
    shareView = view;
    // DebouncingOnClickListener ignores taps that come in quick succession, so a burst of taps
    // reaches onShareClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShareClick();
      }
    });
    Context context = source.getContext();
    Resources res = context.getResources();
    // getDimension returns the raw pixel value as a float, without the rounding that
    // getDimensionPixelSize applies.
    target.hintHTranslationY = res.getDimension(R.dimen.tv_audio_hint_translationY);
  }

  @Override
  public void unbind() {
    MultimediaActivity target = this.target;
    // target is nulled on the first call, so a second unbind fails here instead of clearing the
    // fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBtnPlay = null;
    target.mBtnRepeatMode = null;
    target.mBtnPlaylist = null;
    target.mBtnPrev = null;
    target.mBtnNext = null;
    target.mSeekBar = null;
    target.mTVCurTime = null;
    target.mTVTotalTime = null;
    target.mIndicator = null;
    target.mBtnBack = null;
    target.mTVTitle = null;
    target.mViewPager = null;
    target.mIVBlur = null;
    target.mTVRepeatHint = null;

    // The listener is removed before the reference is dropped, so the share view no longer calls
    // into the activity.
    shareView.setOnClickListener(null);
    shareView = null;
  }
}
