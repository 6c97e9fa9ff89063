/*
 * Lazily created singleton that passes envelope encryption and decryption to the object returned
 * by FTBankLoader.getIFT(context). Encryption errors reach the caller, while decryption errors are
 * swallowed.
 */
package com.zenlevex.cloudUtils;

import android.content.Context;

import com.zenlevex.key.utils.LogUtil;
import com.zenlevex.loader.FTBankLoader;

public class EnvelopeUtils {
    private static volatile EnvelopeUtils envelopeUtils;

    private EnvelopeUtils() {
    }

    /**
     * Double-checked locking on the class, so concurrent first calls still create only one
     * instance.
     */
    public static EnvelopeUtils getEnvelopeUtils() {
        if (null == envelopeUtils) {
            synchronized (EnvelopeUtils.class) {
                if (null == envelopeUtils) {
                    envelopeUtils = new EnvelopeUtils();
                }
            }
        }
        return envelopeUtils;
    }

    /**
     * Any exception from FTEncEnvelope propagates; FormatEncData relies on this to fall back to an
     * empty value.
     */
    public String encEnvelope(Context context, String plainText) throws Exception {
        return FTBankLoader.getIFT(context).FTEncEnvelope(plainText);
    }

    /**
     * Any exception is swallowed and the empty string is returned. Only the length of the plain
     * text is logged.
     */
    public String decEnvelope(Context context, String plainText) {
        String decData = "";
        try {
            decData = FTBankLoader.getIFT(context).FTDecEnvelope(plainText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtil.MiddAndTransI("ft_log_decData", "length:" + decData.length());
        return decData;
    }
}
