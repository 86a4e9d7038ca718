package com.bravano.vvportal.entity;

import android.content.Context;

import com.bravano.vvportal.R;

/**
 * The app's look: the theme colour that title bars and popup titles are filled with, and the
 * title style (dark titles carry light icons). Starts from the app's resources; the portal's
 * settings may replace both.
 */
public class ThemeConfig {

    public static final int TITLE_STYLE_LIGHT = 0;

    public static final int TITLE_STYLE_DARK = 1;

    /** A colour value (ARGB), not a resource id. */
    public int themeColor;

    /** TITLE_STYLE_LIGHT or TITLE_STYLE_DARK. */
    public int titleStyle;

    public ThemeConfig(Context context) {
        themeColor = context.getResources().getColor(R.color.theme_color);
        titleStyle = context.getResources().getInteger(R.integer.theme_title_style);
    }
}
