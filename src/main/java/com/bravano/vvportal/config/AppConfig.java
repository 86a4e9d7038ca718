package com.bravano.vvportal.config;

import androidx.core.graphics.ColorUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.entity.ThemeConfig;

/**
 * Answers about the app's current settings and member: the title and colour theme, and whether a
 * member (not a guest) is signed in.
 */
public class AppConfig {

    public static boolean isDarkTitleTheme() {
        return MyApplication.instance.themeConfig.titleStyle == ThemeConfig.TITLE_STYLE_DARK;
    }

    /**
     * A theme colour whose relative luminance is below one half counts as dark.
     */
    public static boolean isDarkColorTheme() {
        return ColorUtils.calculateLuminance(MyApplication.instance.themeConfig.themeColor) < 0.5;
    }

    /**
     * Type 2 is a guest; no member at all is not signed in either.
     */
    public static boolean isLoggedIn() {
        Member member = MyApplication.instance.member;
        return member != null && member.type != 2;
    }

    /** Pages reload from the portal each time they show (a setting, on unless turned off). */
    public static boolean isAutoRefresh() {
        return MyApplication.instance.getResources().getBoolean(com.bravano.vvportal.R.bool.auto_refresh);
    }
}
