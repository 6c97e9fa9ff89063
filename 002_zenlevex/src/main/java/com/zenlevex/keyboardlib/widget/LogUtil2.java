/*
 * Writes error messages to the Android log under the given tag, but only while logEnabled is true.
 */
package com.zenlevex.keyboardlib.widget;

import android.util.Log;

public class LogUtil2 {
    public static boolean enabled = true;
    public static boolean logEnabled = true;
    public static String VERSION = "1.0.1";


    public static void logError(String tag, String msg) {
        if (logEnabled) {
            Log.e(tag, msg);
        }
    }

}
