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
}
