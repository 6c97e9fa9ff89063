/*
 * Scales a text size with ScaleUtil.scale and applies it to the TextView in dip units.
 */
package com.zenlevex.keyboardlib.widget;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

public class TextViewUtil {
    public static void setScaledTextSize(Context context, TextView tv, int textSize) {
        float xScaleSize = ScaleUtil.scale(context, textSize);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, xScaleSize);
    }
}
