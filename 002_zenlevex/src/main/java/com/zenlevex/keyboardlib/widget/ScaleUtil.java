/*
 * Scales a size by the screen width in dp relative to 360. For example, 22 on a screen 411 dp wide
 * gives about 25.1.
 */
package com.zenlevex.keyboardlib.widget;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 按屏幕宽度缩放字号（以 360dp 宽为基准）
 */
public class ScaleUtil {

    private static final float BASE_WIDTH_DP = 360f;

    public static float scale(Context context, int textSize) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return textSize * (dm.widthPixels / dm.density) / BASE_WIDTH_DP;
    }
}
