/*
 * Binds AppAdActivity's skip button, logo groups and images to its fields and routes skip taps to
 * onSkipClick, then undoes both on unbind. A lookup throws an exception naming the field when its
 * id is missing from the layout. unbind may run only once, and a second call throws.
 */
package com.bravano.vvportal.fragment.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;

public class AppAdActivity_ViewBinding implements Unbinder {
  private AppAdActivity target;

  /**
   * Kept so unbind can remove the skip listener after it has already nulled the activity's fields.
   */
  private View viewSkip;

  public AppAdActivity_ViewBinding(final AppAdActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_ad_skip, "field 'btnSkip' and method 'onSkipClick'");
    target.btnSkip = Utils.castView(view, R.id.btn_ad_skip, "field 'btnSkip'", TextView.class);
    viewSkip = view;
    // The debouncing listener suppresses a rapid repeat tap, so a double tap does not run
    // onSkipClick twice. It holds the activity through the captured final target parameter.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSkipClick();
      }
    });
    target.groupLogoDef = Utils.findRequiredView(source, R.id.group_ad_logo_def, "field 'groupLogoDef'");
    target.groupLogo = Utils.findRequiredView(source, R.id.group_ad_logo, "field 'groupLogo'");
    target.ivLogo = Utils.findRequiredViewAsType(source, R.id.iv_ad_logo, "field 'ivLogo'", ImageView.class);
    target.ivBg = Utils.findRequiredViewAsType(source, R.id.iv_ad_bg, "field 'ivBg'", ImageView.class);
    target.ivLogoDef = Utils.findRequiredViewAsType(source, R.id.iv_ad_logo_def, "field 'ivLogoDef'", NetworkImageView.class);
    target.ivWel = Utils.findRequiredViewAsType(source, R.id.iv_wel, "field 'ivWel'", ImageView.class);
  }

  @Override
  public void unbind() {
    AppAdActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before anything else makes any later unbind call fail the null check above.
    this.target = null;

    target.btnSkip = null;
    target.groupLogoDef = null;
    target.groupLogo = null;
    target.ivLogo = null;
    target.ivBg = null;
    target.ivLogoDef = null;
    target.ivWel = null;

    // Removing the listener drops the button's hold on the activity through the anonymous
    // listener.
    viewSkip.setOnClickListener(null);
    viewSkip = null;
  }
}
