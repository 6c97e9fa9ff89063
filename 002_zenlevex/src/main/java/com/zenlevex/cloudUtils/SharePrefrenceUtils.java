/*
 * Saves and reads string values in the private "CLOUD_VALUE" preferences file, which keeps
 * identifiers and certificate fields between runs.
 */
package com.zenlevex.cloudUtils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePrefrenceUtils {
    private static String CLOUD_VALUE = "CLOUD_VALUE";

    public static boolean spSaveData(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(CLOUD_VALUE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(key, value);
        // commit writes synchronously on the calling thread and returns whether the write
        // succeeded.
        return edit.commit();
    }

    public static String spGetData(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(CLOUD_VALUE, Context.MODE_PRIVATE);
        // A missing key yields "" rather than null, so callers never receive null from this
        // method.
        String string = sp.getString(key, "");
        return string;
    }

}
