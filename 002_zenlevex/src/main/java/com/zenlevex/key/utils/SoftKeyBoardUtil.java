/*
 * Watches layout passes of the activity's first content child. When the visible window height
 * falls more than a quarter below the root view's height, it sets the child's height to the
 * visible height, and otherwise restores MATCH_PARENT. It does nothing if the content has no child
 * yet, so it must be called after setContentView.
 */
package com.zenlevex.key.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 键盘弹出时把界面内容缩到可见区域，键盘收起时恢复。
 */
public class SoftKeyBoardUtil {

    public static void assistActivity(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        final View child = content.getChildAt(0);
        if (child == null) {
            return;
        }
        child.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts at 0, so the first pass with a nonzero visible height is processed. Later
            // passes with the same height return early.
            private int usableHeightPrevious;

            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                child.getWindowVisibleDisplayFrame(rect);
                int usableHeight = rect.bottom - rect.top;
                if (usableHeight == usableHeightPrevious) {
                    return;
                }
                int fullHeight = child.getRootView().getHeight();
                ViewGroup.LayoutParams params = child.getLayoutParams();
                // 可见高度比整屏少四分之一以上，视为被键盘遮住
                params.height = fullHeight - usableHeight > fullHeight / 4 ? usableHeight : ViewGroup.LayoutParams.MATCH_PARENT;
                child.requestLayout();
                usableHeightPrevious = usableHeight;
            }
        });
    }
}
