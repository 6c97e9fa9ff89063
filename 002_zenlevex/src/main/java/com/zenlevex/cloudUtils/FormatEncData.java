/*
 * Serializes a string map to JSON, envelope-encrypts it, and wraps the ciphertext as the
 * encryValue field of a JSON object.
 */
package com.zenlevex.cloudUtils;

import android.content.Context;

import com.zenlevex.key.utils.JsonUtil;
import com.zenlevex.key.utils.LogUtil;

import java.util.HashMap;

public class FormatEncData {

    public static String formatData(Context context, HashMap<String, String> map) {
        String result = "";

        try {
            String encData = EnvelopeUtils.getEnvelopeUtils()
                    .encEnvelope(context, JsonUtil.obj2json(map));
            LogUtil.MiddAndTransI("ft_log_encData", encData);
            result = encData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure the wrapper is still returned, as {"encryValue":""}.
        return "{\"encryValue\":\"" + result + "\"}";
    }
}
