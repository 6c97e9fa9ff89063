/*
 * Hooks for a server request's result. OkHttpClientManager passes any exception thrown by
 * onSuccess on to onFailure.
 */
package com.zenlevex.key.callback;

/**
 * 服务器请求回调
 */
public interface CallBack {

    void onSuccess(String result) throws Exception;

    void onFailure(Exception e);
}
