/*
 * Converts between pager positions and book page numbers, for one page per position in portrait
 * and a two-page spread per position in landscape. In landscape, isOddLeft chooses whether spreads
 * pair 1–2, 3–4 or 0–1, 2–3. getPositionByEpubPageNo clamps the page into range before dividing,
 * and getLeftRightPageNoByEpubPosition maps a position back to its two pages. It also stores
 * brightness, font size and page color in a private SharedPreferences file.
 */
package com.bravano.vvportal.viewer.epubviewer.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class EpubUtil {

    public static int getPositionByEpubPageNo(boolean isLand, boolean isOddLeft, int pageCounts, int epubPageNo) {
        int position = 0;
        if (isLand) {
            if (isOddLeft == false) {
                // 偶数页在左，从0，2，4开始
                if (epubPageNo < 0) {
                    epubPageNo = 0;
                } else if (pageCounts % 2 == 0) {
                    // With an even count the last spread is pageCounts, pageCounts+1, so
                    // pageCounts+1 is still allowed. With pageCounts 10, page 20 is capped at 11,
                    // which gives position 5.
                    if (epubPageNo > pageCounts + 1) {
                        epubPageNo = pageCounts + 1;
                    }
                } else if (pageCounts % 2 == 1) {
                    if (epubPageNo > pageCounts) {
                        epubPageNo = pageCounts;
                    }
                }

                // Both branches give page/2 rounded down, so pages 4 and 5 both map to position 2.
                if (epubPageNo % 2 == 0) {
                    position = epubPageNo / 2;
                } else {
                    position = (epubPageNo - 1) / 2;
                }
            } else {
                // 左侧开始从 1，3，5开始
                if (epubPageNo < 1) {
                    epubPageNo = 1;
                } else if (pageCounts % 2 == 0) {
                    // With an even count the last odd-left spread ends exactly at pageCounts. With
                    // an odd count it runs one past, to pageCounts+1.
                    if (epubPageNo > pageCounts) {
                        epubPageNo = pageCounts;
                    }
                } else if (pageCounts % 2 == 1) {
                    if (epubPageNo > pageCounts + 1) {
                        epubPageNo = pageCounts + 1;
                    }
                }

                // Both branches give (page-1)/2 rounded down, so pages 5 and 6 both map to
                // position 2.
                if (epubPageNo % 2 == 1) {
                    position = (epubPageNo - 1) / 2;
                } else {
                    position = (epubPageNo - 2) / 2;
                }
            }
        } else {
            // 从1，2，3
            if (epubPageNo < 1) {
                epubPageNo = 1;
            } else if (epubPageNo > pageCounts) {
                // When pageCounts is 0, any page above 1 is clamped to 0, which gives position -1.
                epubPageNo = pageCounts;
            }
            // Page 1 maps to position 0.
            position = epubPageNo - 1;
        }
        return position;
    }

    /**
     * The position is not range-checked here, so any int is mapped with the formulas below.
     */
    public static int[] getLeftRightPageNoByEpubPosition(boolean isLand, boolean isOddLeft, int position) {
        int leftPageNo = 1;
        int rightPageNo = 0;
        int arr[] = new int[2];
        if (isLand) {
            if (isOddLeft == false) {
                // 偶数页在左，从0，2，4开始
                // 0对应 0,1
                // 1对应 2,3
                // i对应 2*i, 2*i+1
                leftPageNo = position * 2;
                rightPageNo = position * 2 + 1;
            } else {
                // 左侧开始从 1，3，5开始
                // 0对应 1,2
                // 1对应 3,4
                // i对应 2*i+1,2*i+2 //翻译知 pageNo=2*position+1
                leftPageNo = position * 2 + 1;
                rightPageNo = position * 2 + 2;
            }
        } else {
            // 从1，2，3
            // 0对应1
            leftPageNo = position + 1;
            // In portrait the second slot is just the following page, so position 0 gives {1, 2}.
            rightPageNo = leftPageNo + 1;
        }
        arr[0] = leftPageNo;
        arr[1] = rightPageNo;
        return arr;
    }

    private static SharedPreferences getLocalSetting(Activity activity) {
        // All settings share the epubSetting file.
        return activity.getSharedPreferences("epubSetting", Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getLocalEditor(Activity activity) {
        SharedPreferences mSetting = getLocalSetting(activity);
        return mSetting.edit();
    }

    public static int getEpubLocalBrightness(Activity activity) {
        SharedPreferences mSetting = getLocalSetting(activity);
        // Returns 125 if no value has been saved.
        int brightness = mSetting.getInt("kEpubBrightness", 125);
        return brightness;
    }

    public static void setEpubLocalBrightness(Activity activity, int value) {
        SharedPreferences.Editor editor = getLocalEditor(activity);
        editor.putInt("kEpubBrightness", value);
        // commit writes synchronously and returns success, which is ignored here.
        editor.commit();
    }

    public static int getEpubLocalFontSize(Activity activity) {
        SharedPreferences mSetting = getLocalSetting(activity);
        return mSetting.getInt("kEpubFontSize", 24);
    }

    public static void setEpubLocalFontSize(Activity activity, int value) {
        SharedPreferences.Editor editor = getLocalEditor(activity);
        editor.putInt("kEpubFontSize", value);
        editor.commit();
    }

    public static String getEpubLocalPageColor(Activity activity) {
        SharedPreferences mSetting = getLocalSetting(activity);
        return mSetting.getString("kEpubPageColor", "#ffffff");
    }

    public static void setEpubLocalPageColor(Activity activity, String value) {
        SharedPreferences.Editor editor = getLocalEditor(activity);
        editor.putString("kEpubPageColor", value);
        editor.commit();
    }
}
