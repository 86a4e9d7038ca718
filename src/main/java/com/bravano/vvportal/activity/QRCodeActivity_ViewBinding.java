/*
 * Binds the scanner view and wires the return and album buttons of QRCodeActivity to its click
 * methods, then undoes both on unbind. Each lookup throws if its id is missing; the button views
 * are kept so their listeners can be removed later.
 */
package com.bravano.vvportal.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.bravano.vvportal.R;

public class QRCodeActivity_ViewBinding implements Unbinder {
  private QRCodeActivity target;

  private View returnView;

  private View albumView;

  public QRCodeActivity_ViewBinding(final QRCodeActivity target, View source) {
    this.target = target;

    View view;
    target.zXingView = Utils.findRequiredViewAsType(source, R.id.zxingview, "field 'zXingView'", ZXingView.class);
    view = Utils.findRequiredView(source, R.id.btn_return_qr_code, "method 'onReturnClick'");
    returnView = view;
    // The debouncing listener ignores a second tap that arrives before the first has been handled,
    // so one press finishes or opens the picker only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onReturnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_scan_album, "method 'onAlbumClick'");
    albumView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAlbumClick();
      }
    });
  }

  @Override
  public void unbind() {
    QRCodeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling the target first makes a second unbind throw. The listeners are removed so the
    // buttons no longer hold the activity.
    this.target = null;

    target.zXingView = null;

    returnView.setOnClickListener(null);
    returnView = null;
    albumView.setOnClickListener(null);
    albumView = null;
  }
}
