package com.bravano.vvportal.worker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/**
 * The result toast of a purchase, a subscription or a scan. It may be asked for from a worker
 * thread (a scan's result is read there); the toast is shown on the main thread.
 */
public class ToastWorker {

	public static void showPayToast(final Context context, final String text, final boolean success) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					showPayToast(context, text, success);
				}
			});
			return;
		}
		Toast toast = Toast.makeText(context, text, success ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
