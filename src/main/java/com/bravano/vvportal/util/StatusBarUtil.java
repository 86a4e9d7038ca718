package com.bravano.vvportal.util;

import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;

/** A dialog's window over the whole screen, the status bar drawn over it when translucent. */
public class StatusBarUtil {

	public static void applyStatusBar(Dialog dialog, boolean translucent) {
		Window window = dialog == null ? null : dialog.getWindow();
		if (window == null) return;
		if (translucent) window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		else window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}
}
