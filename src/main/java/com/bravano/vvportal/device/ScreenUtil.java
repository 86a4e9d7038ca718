package com.bravano.vvportal.device;

import android.content.Context;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.bravano.vvportal.MyApplication;

/**
 * The screen as it is now: its metrics and size in pixels, its orientation and its size class.
 * Tablet mode is what MyApplication measured at start (at least 600dp on the short side).
 */
public class ScreenUtil {

    public static DisplayMetrics getDisplayMetrics() {
        return MyApplication.instance.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight() {
        return MyApplication.instance.statusBarHeight;
    }

    public static boolean isLandscape() {
        return MyApplication.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isTablet() {
        return MyApplication.instance.isPad;
    }

    /**
     * A large or extra-large screen, by the system's size class.
     */
    public static boolean isLargeScreen() {
        int size = MyApplication.instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	private static int navigationBarResource(Context context) {
		return context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
	}

	/** A soft navigation bar: the system shows one and has a height for it. */
	public static boolean hasNavigationBar(Context context) {
		int id = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
		return id > 0 && context.getResources().getBoolean(id) && navigationBarResource(context) > 0;
	}

	public static int getNavigationBarHeight(Context context) {
		int id = navigationBarResource(context);
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/** Tablets keep the bar at the bottom in landscape; phones move it to the side. */
	public static boolean isNavigationBarAtBottom() {
		return isTablet() || !isLandscape();
	}
}
