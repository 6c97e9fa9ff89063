package com.zenlevex.cloudUtils;

import com.zenlevex.key.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    /**
     * Reads key from the object nested under key1. A JSON error returns the empty string instead
     * of throwing. A ClassCastException, when key1 is not an object, still propagates.
     */
    public static String parseData(String s, String key1, String key) {
        JSONObject obj;
        try {
            obj = new JSONObject(s);
            obj = (JSONObject) obj.get(key1);
            return obj.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Same error handling as above. The length of each value found is logged under "ft_log_" plus
     * key.
     */
    public static String parseData(String s, String key) {
        JSONObject obj;
        try {
            obj = new JSONObject(s);
            String value=obj.getString(key);
            LogUtil.MiddAndTransI("ft_log_"+key,"length:"+value.length());
            return value;

        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Success here means code "0", not the "200" that CertUtils expects. Any other code is thrown
     * as the message.
     */
    public static String parseResult(String result, String key) throws Exception {
        JSONObject jsonObject = new JSONObject(result);
        String state = jsonObject.getString("code");
        if (null == state || !"0".equals(state)) {
            throw new Exception(state);
        } else {
            // An empty key checks only the code. A missing or empty value for any other key
            // throws.
            if ("".equals(key)) {
                return "";
            }
            String value = jsonObject.getString(key);
            if (null == value || "".equals(value)) {
                throw new Exception("服务器请求失败");
            } else {
                return value;
            }
        }
    }

}
