package com.bravano.vvportal.course;

import android.view.View;

import com.bravano.vvportal.MyApplication;

/**
 * Helpers for the column (course) views.
 */
public class ColumnUtils {

    /**
     * Fills the view's background with the app's theme colour.
     */
    public static void applyThemeBackground(View view) {
        view.setBackgroundColor(MyApplication.instance.themeConfig.themeColor);
    }

    /**
     * How a course book may be played, from its charge (2 needs a login, 3 must be bought): 0 freely
     * (free books too), 1 after buying, 2 after logging in.
     */
    public static int getBookType(int charge, boolean isFree) {
        if (isFree) return 0;
        if (charge == 3) return 1;
        return charge == 2 ? 2 : 0;
    }

    /**
     * How a library asks to be paid: 0 free (no gate), 1 a guest must log in first, 2 the member buys it.
     * A free book (charge 0) or a free type (0) needs nothing.
     */
    public static int getBuyMode(int charge, int type) {
        if (charge == 0) return 0;
        return com.bravano.vvportal.config.AppConfig.isLoggedIn() ? 2 : 1;
    }

    /** A group's cover: 9/16 of the screen's width. */
    public static float getCoverHeight() {
        return com.bravano.vvportal.device.ScreenUtil.getScreenWidth() * 9f / 16f;
    }

    /** The search logo of a library page: {width, height} in px, a 3:1 box of half the screen's width. */
    public static float[] getSearchLogoSize() {
        float w = com.bravano.vvportal.device.ScreenUtil.getScreenWidth() / 2f;
        return new float[]{w, w / 3f};
    }
}
