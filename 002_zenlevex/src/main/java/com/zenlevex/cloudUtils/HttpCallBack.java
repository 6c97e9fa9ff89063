/*
 * Receives HttpUtils' asynchronous results: the URL with the body, or the I/O failure.
 */
package com.zenlevex.cloudUtils;

import java.io.IOException;

public interface HttpCallBack {
    public void onSuccessCallBack(String actionUrl, String result);

    public void onFailedCallBack(IOException e);
}
