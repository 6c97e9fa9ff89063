/*
 * A lazily created single client that posts a map as JSON and blocks until the reply, with
 * 10-second connect, read and write timeouts. When keepSession is true, it sends the stored cookie
 * and replaces it with the name=value part of any Set-Cookie in the reply. Requests with
 * keepSession false neither send nor change the cookie. Every outcome reaches the callback on the
 * calling thread.
 */
package com.zenlevex.key.net;

import com.zenlevex.key.callback.CallBack;
import com.zenlevex.key.utils.JsonUtil;
import com.zenlevex.key.utils.LogUtil;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 同步请求服务器（调用方已在子线程）。用户服务器的请求带上它上次下发的会话 cookie，RA 的请求不带。
 */
public class OkHttpClientManager {

    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * volatile is needed for the double-checked locking in getInstance.
     */
    private static volatile OkHttpClientManager mInstance;

    private final OkHttpClient mClient;
    /**
     * Only the leading name=value pair is kept, and it is shared by every keepSession request.
     * volatile makes a value set on one worker thread visible to the others.
     */
    private volatile String mCookie;

    private OkHttpClientManager() {
        mClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    public static OkHttpClientManager getInstance() {
        if (mInstance == null) {
            synchronized (OkHttpClientManager.class) {
                if (mInstance == null) {
                    mInstance = new OkHttpClientManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 以 JSON 提交参数。应答交给 onSuccess；请求失败或 onSuccess 抛出的异常交给 onFailure。
     * @param keepSession true 时带上并更新用户服务器的会话 cookie
     */
    public void requestServer(String url, HashMap<String, String> params, boolean keepSession, CallBack callBack) {
        try {
            Request.Builder builder = new Request.Builder().url(url)
                    .post(RequestBody.create(JsonUtil.obj2json(params), MEDIA_TYPE_JSON));
            if (keepSession && mCookie != null) {
                builder.addHeader("Cookie", mCookie);
            }
            // try-with-resources closes the response after the body has been read inside it.
            try (Response response = mClient.newCall(builder.build()).execute()) {
                String cookie = response.header("Set-Cookie");
                if (keepSession && cookie != null) {
                    // Example: "SESSION=abc; Path=/; HttpOnly" is stored as "SESSION=abc".
                    mCookie = cookie.split(";")[0];
                }
                // The HTTP status is not checked, so error replies also reach onSuccess with their
                // body.
                callBack.onSuccess(response.body().string());
            }
        } catch (Exception e) {
            // Only the URL and the exception message are logged, not the request parameters.
            LogUtil.MiddAndTransE("ft_requestServer", url + ":" + e.getMessage());
            callBack.onFailure(e);
        }
    }
}
