package com.bravano.vvportal.tools;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.DownloadInfo;

/**
 * The app's in-process broadcasts (LocalBroadcastManager), and the ones several screens send.
 */
public class BroadcastTool {

	private static final String KEY_DELAY_TARGET = "key_delay_target";

	private static final long DELAY_MILLIS = 500;

	private static LocalBroadcastManager manager() {
		return LocalBroadcastManager.getInstance(MyApplication.instance);
	}

	public static void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		manager().registerReceiver(receiver, filter);
	}

	public static void unregisterLocalReceiver(BroadcastReceiver receiver) {
		if (receiver != null) manager().unregisterReceiver(receiver);
	}

	public static void sendLocalBroadcast(Intent intent) {
		manager().sendBroadcast(intent);
	}

	/**
	 * A screen whose state is saved can't show the dialogs its receiver opens: the broadcast is then
	 * sent again to that screen a little later, and true says this call has taken it over. A
	 * broadcast sent again for another screen is also taken over (left alone) here.
	 */
	public static boolean sendLocalBroadcastDelay(final Activity activity, Intent intent) {
		final String self = String.valueOf(System.identityHashCode(activity));
		String target = intent.getStringExtra(KEY_DELAY_TARGET);
		if (target != null && !target.equals(self)) return true;
		if (activity.isFinishing() || activity.isDestroyed() || !activity.getFragmentManager().isStateSaved()) return false;

		final Intent again = new Intent(intent).putExtra(KEY_DELAY_TARGET, self);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!activity.isDestroyed()) sendLocalBroadcast(again);
			}
		}, DELAY_MILLIS);
		return true;
	}

	public static void sendQuitViewer() {
		sendLocalBroadcast(new Intent("quit_viewer"));
	}

	/** Closes the loading screen of bookId without opening the book; -1 closes any. */
	public static void finishLoadingNotOpenBook(int bookId) {
		Intent intent = new Intent(ViewerLoadingActivity.ACTION_STOP_LOAD_NOT_OPEN_BOOK);
		intent.putExtra(ViewerLoadingActivity.KEY_BOOK_ID, bookId);
		sendLocalBroadcast(intent);
	}

	/** Tells the loading screen that enough of the book is in to check whether it can be opened. */
	public static void finishLoadingCheckWhetherOpenBook(DownloadInfo downloadInfo, String bigPdfUrl) {
		Intent intent = new Intent(ViewerLoadingActivity.ACTION_STOP_LOAD_OPEN_BOOK);
		intent.putExtra(ViewerLoadingActivity.KEY_DOWNLOAD_INFO, downloadInfo);
		intent.putExtra(ViewerLoadingActivity.KEY_BIG_PDF_URL, bigPdfUrl);
		sendLocalBroadcast(intent);
	}

	public static void sendPaySuccessBroadcast(int id, int type) {
		Intent intent = new Intent("series_pay_success");
		intent.putExtra("KEY_DETAIL_ITEM_ID", id);
		intent.putExtra("key_worker_data", type);
		sendLocalBroadcast(intent);
	}

	public static void sendBookAddCollToDetail(int id) {
		Intent intent = new Intent("series_detail_add_coll_success");
		intent.putExtra("KEY_DETAIL_ITEM_ID", id);
		sendLocalBroadcast(intent);
	}
}
