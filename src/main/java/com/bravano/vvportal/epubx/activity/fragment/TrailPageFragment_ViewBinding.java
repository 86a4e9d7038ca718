/*
 * Connects TrailPageFragment's message and confirm views to its fields and disconnects them again.
 * The constructor looks each view up by id and type and throws if one is missing. unbind clears
 * both fields, and because it nulls target first, a second call throws IllegalStateException.
 */
package com.bravano.vvportal.epubx.activity.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class TrailPageFragment_ViewBinding implements Unbinder {
  private TrailPageFragment target;

  public TrailPageFragment_ViewBinding(TrailPageFragment target, View source) {
    this.target = target;

    target.mTrialMessage = Utils.findRequiredViewAsType(source, R.id.tv_trial_view_message, "field 'mTrialMessage'", TextView.class);
    target.mTrialConfirm = Utils.findRequiredViewAsType(source, R.id.btn_trial_view_confirm, "field 'mTrialConfirm'", Button.class);
  }

  @Override
  public void unbind() {
    TrailPageFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTrialMessage = null;
    target.mTrialConfirm = null;
  }
}
