/*
 * Logs at info or error level. String.valueOf turns a null message into the text "null".
 */
package com.zenlevex.key.utils;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {

    public static void MiddAndTransI(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void MiddAndTransE(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
