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
     * How a library asks to be paid: 0 open (no gate), 1 a guest must log in first, 2 the member buys it.
     * A free book (charge 0) or one the member bought (payed 2) needs nothing.
     */
    public static int getBuyMode(com.bravano.vvportal.entity.Book book) {
        if (book.charge == 0 || com.bravano.vvportal.logic.course.PurchaseChecker.isPurchased(book)) return 0;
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
    /**
     * What the member may open of a course, by its charge state (0 open, 1 log in, 2 buy): 0 every
     * lesson, 1 the trial lessons (the rest after a login), 2 the trial lessons (the rest after
     * buying them). A course with a purchase offered is bought, whatever its charge state says.
     */
    public static int getAccessLevel(int chargeType, com.bravano.vvportal.entity.PurchaseInfo purchaseInfo) {
        if (chargeType == 0) return 0;
        if (chargeType == 2 || purchaseInfo != null && purchaseInfo.canPurchase()) return 2;
        return 1;
    }

    /** What a tap on the lesson does: 0 it plays, else the access level that locks it (1 login, 2 buy). */
    public static int getPlayState(int accessLevel, com.bravano.vvportal.multimedia.model.Lesson lesson, int trialCount) {
        if (accessLevel == 0 || lesson.lessonNo <= trialCount) return 0;
        return accessLevel;
    }

    /** A lesson's publish date (ms), with or without the year; none for 0. */
    public static String formatDate(android.content.Context context, long time, boolean withYear) {
        if (time <= 0) return "";
        java.text.DateFormat format = withYear ? android.text.format.DateFormat.getDateFormat(context)
                : new java.text.SimpleDateFormat("MM-dd", java.util.Locale.getDefault());
        return format.format(new java.util.Date(time));
    }

    /** How many bought the course (to buy), else how many study it. */
    public static void setBuyCount(android.widget.TextView tv, int type, int chargeType, android.content.Context context,
                                   com.bravano.vvportal.entity.Special special) {
        tv.setText(context.getString(chargeType == 2 ? com.bravano.vvportal.R.string.special_buy_count
                : com.bravano.vvportal.R.string.special_study_count, special.buyCount));
    }
}
