/*
 * Holds a gateway reply's code, message and enveloped data. getData opens the envelope again on
 * every call and needs a Context to do so.
 */
package com.zenlevex.key.bean;

import android.content.Context;

import com.zenlevex.cloudUtils.EnvelopeUtils;

/**
 * 云盾网关应答 {code, msg, data}，data 是数字信封。
 */
public class ResponeCloudBean {
    private String code;
    private String msg;
    private String data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * 解开数字信封，得到 data 的明文
     */
    public String getData(Context context) {
        return EnvelopeUtils.getEnvelopeUtils().decEnvelope(context, data);
    }
}
