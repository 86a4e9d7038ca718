package com.bravano.vvportal.device;

import android.util.DisplayMetrics;

import com.bravano.vvportal.MyApplication;

/**
 * Screen facts for views: whether the device runs in tablet mode (a screen of at least 600dp on
 * its short side, as measured at start) and the current display metrics.
 */
public class DeviceInfo {

    public static boolean isTabletMode() {
        return MyApplication.instance.isPad;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return MyApplication.instance.getResources().getDisplayMetrics();
    }
}
