/*
 * Gates clicks by the uptime clock, and each instance keeps its own last accepted click time.
 */
package com.zenlevex.key.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * 防重复点击：距上一次有效点击不足 MIN_CLICK_DELAY_TIME 的点击被丢弃，第一次点击总是有效。
 */
public abstract class NoDoubleClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_DELAY_TIME = 1000;
    /**
     * Starting at -1000 lets the first click through, because at uptime t the gap is t + 1000.
     */
    private long lastClickTime = -MIN_CLICK_DELAY_TIME;

    @Override
    public void onClick(View v) {
        long currentTime = SystemClock.elapsedRealtime();
        // Example: with clicks at 5000 ms and 5600 ms, the second is dropped (600 < 1000) and does
        // not move lastClickTime, so a click at 6000 ms passes.
        if (currentTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            onNoDoubleClick(v);
        }
    }

    protected abstract void onNoDoubleClick(View v);
}
