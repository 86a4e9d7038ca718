package com.bravano.vvportal.logs;

import android.util.Log;

/**
 * controls the switch status of the log tool
 */
public class LogTool {
    /**
     * Output happens only while DEBUG is true; nothing in this class sets it.
     */
    private static boolean DEBUG = false;

    public static void i(String logStr) {
        if (DEBUG) {
            Log.i("debug", logStr);
        }
    }

    public static void error(Throwable throwable) {
        if (DEBUG) {
            throwable.printStackTrace();
        }
    }
}
