/*
 * Delivers a code and a text to a listener through a Handler created for each call. The Handler
 * runs on the caller's Looper, or on the main Looper when the calling thread has none. Because the
 * message is enqueued, the listener always runs later, not inside sendShow.
 */
package com.zenlevex.cloudUtils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 消息分发：在发送线程的 Looper 上把消息交给监听者，发送线程没有 Looper 时交给主线程。
 */
public class GlobalHandler {

    /**
     * 消息监听
     */
    public interface HandleMsgListener {
        void handleMsg(Message msg);
    }

    /**
     * 发送消息
     * @param what 消息码
     * @param obj 消息内容
     * @param listener 接收消息的监听者
     */
    public static void sendShow(int what, String obj, final HandleMsgListener listener) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        Handler handler = new Handler(looper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Returning true means the Handler's own handleMessage is skipped.
                listener.handleMsg(msg);
                return true;
            }
        });
        handler.obtainMessage(what, obj).sendToTarget();
    }
}
