/*
 * Builds requests for the cloud shield gateway through one shared instance. That instance keeps
 * the Context from its first creation and uses it to format the OTP bind parameters before posting
 * them.
 */
package com.zenlevex.cloudUtils;

import android.content.Context;

import java.util.HashMap;

public class ServiceRequestUtils {
    // 云盾服务接口地址
    public static final String SERVER_API = System.getProperty("cloudshield.host", "https://203.0.113.10:18011") + "/cloud_shield/cloud-shield-gateway/api";

     /**
      * Puts the three values in a map, formats it with the stored context, and posts it to
      * SERVER_API + "/otp/bind". Returns the raw response string, and any exception reaches the
      * caller.
      */
     public String bindOTP(String deviceUuid, String sessionId, String cifNo) throws Exception {
        HashMap<String, String> map = new HashMap<>();
        map.put("deviceUuid", deviceUuid);
        map.put("sessionId", sessionId);
        map.put("cifNo", cifNo);
        String formatData = FormatEncData.formatData(mContext, map);
        String address = SERVER_API + "/otp/bind";
         String result = HttpUtils.sendPostRequset(address, formatData, false);
        return result;
    }

    /**
     * 单例模式
     */
    private static ServiceRequestUtils instance;
    /**
     * Static and set only in the constructor, so later getInstance calls keep the first context
     * and ignore their argument.
     */
    private static Context mContext;

    private ServiceRequestUtils(Context context) {
        mContext = context;
    }

    /**
     * Synchronized as a whole, so each call takes the class lock, even after the instance exists.
     */
    public static synchronized ServiceRequestUtils getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceRequestUtils(context);
        }
        return instance;
    }
}
