package com.bravano.vvportal.tools;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.bravano.vvportal.MyApplication;

/**
 * Screen orientation, click throttling and small view helpers shared by the screens.
 */
public class UITool {

	private static long lastClickTime;

	/** A phone is held in portrait; a pad may turn. */
	public static void setScreenPortAtPhone(Activity activity) {
		if (!MyApplication.instance.isPad) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/** While a dialog shows, a pad is held in portrait too. */
	public static void setScreenPortAtPad(Activity activity) {
		if (MyApplication.instance.isPad) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/** Lets a pad turn again once the dialog is gone. */
	public static void resetScreenAtPad(Activity activity) {
		if (MyApplication.instance.isPad) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/** True when the top back-stack entry is the login dialog. */
	public static boolean loginDialogIsTop(FragmentManager fm) {
		int count = fm.getBackStackEntryCount();
		return count > 0 && "frag_tag_login_dialog".equals(fm.getBackStackEntryAt(count - 1).getName());
	}

	/** True for a click that follows the last one within clickAbleTime ms; such a click is dropped. */
	public static boolean quickClick() {
		long now = System.currentTimeMillis();
		if (now - lastClickTime < MyApplication.instance.clickAbleTime) {
			return true;
		}
		lastClickTime = now;
		return false;
	}

	public static void hideInput(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}
}
