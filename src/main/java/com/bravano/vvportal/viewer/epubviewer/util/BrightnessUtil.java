/*
 * Reads and writes the system brightness mode and level through Settings.System, and reads or
 * overrides the brightness of a single window on a 0–255 scale. The system getters fall back to
 * fixed defaults when a setting can't be read, and the setters only print exceptions.
 */
package com.bravano.vvportal.viewer.epubviewer.util;

import android.content.ContentResolver;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

public class BrightnessUtil {

    public static int getScreenMode(ContentResolver cr) {
        // If the read fails, 0 is returned, which by the mode comment below means manual.
        int screenMode = 0;
        try {
            screenMode = android.provider.Settings.System.getInt(cr,
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception localException) {

        }
        return screenMode;
    }

    public static void setScreenMode(ContentResolver contentResolver, int value) {
        /**
         * 0 手动调节屏幕亮度 1 自动调节屏幕亮度
         */
        try {
            // A failed write is only printed, so the caller is not told that the mode stayed
            // unchanged.
            android.provider.Settings.System.putInt(contentResolver,
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getSystemScreenBrightness(ContentResolver cr) {
        // 默认当前设备屏幕亮度最大值为255，返回0~255
        int value = 255;
        try {
            value = android.provider.Settings.System.getInt(cr, android.provider.Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception localException) {
        }
        return value;
    }

    public static void saveSystemScreenBrightness(ContentResolver contentResolver, int value) {
        // 保存亮度，0~255
        try {
            android.provider.Settings.System.putInt(contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS,
                    value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getScreenBrightness(Window w) {
        float screenBrightness = w.getAttributes().screenBrightness;
        // The window value is a fraction, so 0.5 gives 127 after truncation. The default
        // BRIGHTNESS_OVERRIDE_NONE (-1) gives -255.
        return (int) (screenBrightness * 255.0f);

    }

    public static void setScreenBrightness(Window w, int paramInt) {
        WindowManager.LayoutParams localLayoutParams = w.getAttributes();
        // 输入值， 0-maximum
        float f = paramInt / 255.0F;
        localLayoutParams.screenBrightness = f;
        w.setAttributes(localLayoutParams);

    }
}
