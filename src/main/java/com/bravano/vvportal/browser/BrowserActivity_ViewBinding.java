/*
 * Finds a BrowserActivity's views in a source view by id and stores them in the activity's fields,
 * reads the seek bar maximum from resources, and sets click listeners on the share and play
 * buttons. The constructor does all of this. unbind undoes it: it clears the fields and removes
 * both listeners. The target, startView and shareView fields carry what unbind needs, so it must
 * follow the constructor and may run only once.
 */
package com.bravano.vvportal.browser;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.NewsExpand;
import com.bravano.vvportal.customview.StickyHeaderLayout;

/**
 * Injects the views of a BrowserActivity, its seek bar maximum, and wires the play and share
 * buttons.
 */
public class BrowserActivity_ViewBinding implements Unbinder {
  private BrowserActivity target;

  /**
   * The raw play button view, kept so unbind can remove its listener. It is the same view the
   * activity holds as btnStart.
   */
  private View startView;

  private View shareView;

  public BrowserActivity_ViewBinding(final BrowserActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is not under source, and the quoted string names the
    // field in that error. The AsType variant also checks the view's class.
    target.containerWebView = Utils.findRequiredViewAsType(source, R.id.container_web, "field 'containerWebView'", ViewGroup.class);
    target.btnDismiss = Utils.findRequiredView(source, R.id.btn_service_dismiss, "field 'btnDismiss'");
    target.btnReturn = Utils.findRequiredView(source, R.id.btn_service_return, "field 'btnReturn'");
    target.btnRefresh = Utils.findRequiredView(source, R.id.btn_service_refresh, "field 'btnRefresh'");
    view = Utils.findRequiredView(source, R.id.btn_service_share, "field 'btnShare' and method 'doShare'");
    target.btnShare = view;
    shareView = view;
    // The debouncing listener drops a second tap that arrives before the first has been handled,
    // so doShare is not run twice for one double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.doShare();
      }
    });
    target.maskView = Utils.findRequiredView(source, R.id.mask, "field 'maskView'");
    target.root = Utils.findRequiredView(source, R.id.root, "field 'root'");
    target.nsll = Utils.findRequiredViewAsType(source, R.id.nsll, "field 'nsll'", StickyHeaderLayout.class);
    target.newsExpand = Utils.findRequiredViewAsType(source, R.id.news_expand_book, "field 'newsExpand'", NewsExpand.class);
    target.containerBGM = Utils.findRequiredView(source, R.id.container_bgm, "field 'containerBGM'");
    target.tvBGMTitle = Utils.findRequiredViewAsType(source, R.id.tv_bgm_title, "field 'tvBGMTitle'", TextView.class);
    target.tvBGMStart = Utils.findRequiredViewAsType(source, R.id.tv_bgm_time_start, "field 'tvBGMStart'", TextView.class);
    target.tvBGMLast = Utils.findRequiredViewAsType(source, R.id.tv_bgm_time_last, "field 'tvBGMLast'", TextView.class);
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.seekbar_bgm, "field 'seekBar'", SeekBar.class);
    view = Utils.findRequiredView(source, R.id.btn_bgm_undownloaded_start, "field 'btnStart' and method 'onPlaybackClick'");
    // castView checks that the found view is an ImageView before it is stored. The listener below
    // goes on the uncast view.
    target.btnStart = Utils.castView(view, R.id.btn_bgm_undownloaded_start, "field 'btnStart'", ImageView.class);
    startView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPlaybackClick();
      }
    });
    target.btnStop = Utils.findRequiredViewAsType(source, R.id.btn_bgm_undownloaded_stop, "field 'btnStop'", ImageView.class);

    Context context = source.getContext();
    Resources res = context.getResources();
    // maxProgress comes from the seek_bar_max integer resource. It is not read from the SeekBar
    // itself.
    target.maxProgress = res.getInteger(R.integer.seek_bar_max);
  }

  @Override
  public void unbind() {
    BrowserActivity target = this.target;
    // target is null after the first unbind, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.containerWebView = null;
    target.btnDismiss = null;
    target.btnReturn = null;
    target.btnRefresh = null;
    target.btnShare = null;
    target.maskView = null;
    target.root = null;
    target.nsll = null;
    target.newsExpand = null;
    target.containerBGM = null;
    target.tvBGMTitle = null;
    target.tvBGMStart = null;
    target.tvBGMLast = null;
    target.seekBar = null;
    target.btnStart = null;
    target.btnStop = null;

    // Removing the listeners means the views no longer hold the activity through them.
    startView.setOnClickListener(null);
    startView = null;
    shareView.setOnClickListener(null);
    shareView = null;
  }
}
