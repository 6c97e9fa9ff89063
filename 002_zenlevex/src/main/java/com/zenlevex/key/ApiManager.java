/*
 * Queues calls to the user server and the RA server on one background HandlerThread, so each
 * public method returns at once. Every method posts a Runnable that hands an endpoint URL, the
 * caller's map, a boolean flag and the callback to OkHttpClientManager.requestServer. The flag is
 * true for every user-server path and false only for the RA sign request. With a single thread,
 * requests run one at a time in posting order, and results reach callers only through the
 * CallBack.
 */
package com.zenlevex.key;

import android.os.Handler;
import android.os.HandlerThread;

import com.zenlevex.key.callback.CallBack;
import com.zenlevex.key.net.OkHttpClientManager;

import java.util.HashMap;

public class ApiManager {

    //用户服务器与RA的地址
    private static final String USER_SERVER = System.getProperty("userserver.host", "https://203.0.113.20:18081");
    private static final String RA_SERVER = System.getProperty("ra.host", "https://203.0.113.10:11182");

    /**
     * These fields are all created together, once, in getInstance.
     */
    private static ApiManager mApiManager;
    private static OkHttpClientManager mOkHttpClientManager;

    //定义一个子线程异步Handler
    private static HandlerThread mHandlerThread;
    /**
     * Bound to mHandlerThread's looper, so every posted Runnable runs on that one thread in the
     * order posted.
     */
    private static Handler mMiddlewareHandler;

    private ApiManager() {
    }

    //创建实例
    public static ApiManager getInstance() {
        // The HTTP manager, the worker thread and its Handler are all created inside the lock
        // before mApiManager is assigned.
        if (null == mApiManager) {
            synchronized (ApiManager.class) {
                if (null == mApiManager) {
                    mOkHttpClientManager = OkHttpClientManager.getInstance();

                    //创建异步子线程
                    mHandlerThread = new HandlerThread(ApiManager.class.getSimpleName());
                    // start() must come before getLooper(), which returns null for a thread that
                    // is not alive and otherwise waits until the looper exists.
                    mHandlerThread.start();
                    mMiddlewareHandler = new Handler(mHandlerThread.getLooper());

                    mApiManager = new ApiManager();
                }
            }
        }
        return mApiManager;
    }

    /**
     * The Runnable keeps the caller's map itself, not a copy. Changes made to it before the
     * request runs therefore show up in what is sent.
     */
    public void createUser(final HashMap<String, String> params,
                           final CallBack callBack) {
        mMiddlewareHandler.post(new Runnable() {
            @Override
            public void run() {
                mOkHttpClientManager.requestServer(USER_SERVER + "/api/reg/createUser", params,true,callBack);
            }
        });
    }

    public void login(final HashMap<String, String> params,
                      final CallBack callBack) {
        mMiddlewareHandler.post(new Runnable() {
            @Override
            public void run() {
                mOkHttpClientManager.requestServer(USER_SERVER + "/api/accessCert/loginSoftCertToken", params,true,callBack);
            }
        });
    }

    public void getUserInfo(final HashMap<String, String> params,
                            final CallBack callBack) {
        mMiddlewareHandler.post(new Runnable() {
            @Override
            public void run() {
                mOkHttpClientManager.requestServer(USER_SERVER + "/api/userInfo/getLoginUserByToken", params,true,callBack);
            }
        });
    }

    public void sendMsg(final HashMap<String, String> params,
                        final CallBack callBack) {
        mMiddlewareHandler.post(new Runnable() {
            @Override
            public void run() {
                mOkHttpClientManager.requestServer(USER_SERVER + "/api/accessPhone/sendMsg", params,true,callBack);
            }
        });
    }

    public void checkMsg(final HashMap<String, String> params,
                         final CallBack callBack) {
        mMiddlewareHandler.post(new Runnable() {
            @Override
            public void run() {
                mOkHttpClientManager.requestServer(USER_SERVER + "/api/accessPhone/checkMsg", params,true,callBack);
            }
        });
    }

    public void registerCert(final HashMap<String, String> params,
                             final CallBack callBack) {
        mMiddlewareHandler.post(new Runnable() {
            @Override
            public void run() {
                // The only request sent to RA_SERVER, and the only one passed false as the flag.
                mOkHttpClientManager.requestServer(RA_SERVER + "/ra/sign", params,false,callBack);
            }
        });
    }

    public void bindCert(final HashMap<String, String> params,
                         final CallBack callBack) {
        mMiddlewareHandler.post(new Runnable() {
            @Override
            public void run() {
                mOkHttpClientManager.requestServer(USER_SERVER + "/api/reg/bindCert", params,true,callBack);
            }
        });
    }

    public void bindOtp(final HashMap<String, String> params,
                        final CallBack callBack) {
        mMiddlewareHandler.post(new Runnable() {
            @Override
            public void run() {
                mOkHttpClientManager.requestServer(USER_SERVER + "/api/otp/bind", params,true,callBack);
            }
        });
    }

    public void unsubscribe(final HashMap<String, String> params,
                            final CallBack callBack) {
        mMiddlewareHandler.post(new Runnable() {
            @Override
            public void run() {
                // Same pattern as the other user-server calls, here on the deleteUser path.
                mOkHttpClientManager.requestServer(USER_SERVER + "/api/reg/deleteUser", params,true,callBack);
            }
        });
    }
}
