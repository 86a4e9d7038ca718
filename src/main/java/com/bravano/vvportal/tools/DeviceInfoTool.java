/*
 * Copies the display metrics into fields of MyApplication, where later layout code reads them;
 * those fields keep their defaults until initScreen runs.
 */
package com.bravano.vvportal.tools;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.bravano.vvportal.MyApplication;

/**
 * Reads the screen's size and density into MyApplication at start.
 */
public class DeviceInfoTool {

	public static DisplayMetrics getDisplayMetrics() {
		return MyApplication.instance.getResources().getDisplayMetrics();
	}

	public static void initScreen() {
		MyApplication app = MyApplication.instance;
		DisplayMetrics dm = getDisplayMetrics();
		app.density = dm.density;
		app.densityDpi = dm.densityDpi;
		app.mXdpi = dm.xdpi;
		app.mYdpi = dm.ydpi;
		// Sizes in dp: for example, 1080 pixels at density 3 gives 360dp.
		app.mXdp = dm.widthPixels / dm.density;
		app.mYdp = dm.heightPixels / dm.density;
		// Taking min and max gives the short and long sides whatever the orientation at the time
		// of the call.
		app.windowShortPixels = Math.min(dm.widthPixels, dm.heightPixels);
		app.windowLongPixels = Math.max(dm.widthPixels, dm.heightPixels);

		Resources res = app.getResources();
		// Looks up the platform's status bar height resource; an id of 0 means it was not found,
		// and the height is then 0.
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		app.statusBarHeight = id > 0 ? res.getDimensionPixelSize(id) : 0;
		app.windowShortPixelsSubStatusBar = app.windowShortPixels - app.statusBarHeight;
		app.windowLongPixelsSubStatusBar = app.windowLongPixels - app.statusBarHeight;

		// A screen of at least 600dp on its short side is a pad.
		app.isPad = app.windowShortPixels / dm.density >= 600;
	}
}
