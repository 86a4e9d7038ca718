package com.bravano.vvportal.worker;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * The result toast of a purchase, a subscription or a scan.
 */
public class ToastWorker {

	public static void showPayToast(Context context, String text, boolean success) {
		Toast toast = Toast.makeText(context, text, success ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
