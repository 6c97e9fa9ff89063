/*
 * A lazily created singleton that activates an OTP token and later generates time-based OTPs from
 * the stored result. activeOTP sends a bind request to the server, resolves the returned QR data
 * in native code, and writes AP, AC and SN into a private SharedPreferences file named by OTP_KEY,
 * under keys prefixed with digipassID. validateOTP reads SN and AP back using the stored
 * "otpCifNo" preference as the prefix, so that value must equal the digipassID used at activation.
 * A missing key reads back as "", and that empty value is passed to the native code.
 */
package com.zenlevex.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlevex.cloudUtils.JSONUtils;
import com.zenlevex.cloudUtils.ServiceRequestUtils;
import com.zenlevex.cloudUtils.SharePrefrenceUtils;
import com.zenlevex.key.bean.ResponeCloudBean;
import com.zenlevex.key.utils.JsonUtil;
import com.zenlevex.key.utils.LogUtil;
import com.zenlevex.otp.mobile.api.OTPMString;
import com.zenlevex.otp.mobile.api.OTPMobileAPI;

public class OTPManager {

    private static final String OTP_KEY = "OTP_KEY";
    private static final String SP_KEY_OTP_AP = "SP_KEY_OTP_AP";
    private static final String SP_KEY_OTP_AC = "SP_KEY_OTP_AC";
    private static final String SP_KEY_OTP_SN = "SP_KEY_OTP_SN";
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile OTPManager instance = null;

    private OTPManager() {
    }
    public static OTPManager getInstance() {
        if (instance == null) {
            synchronized (OTPManager.class) {
                if (instance == null) {
                    instance = new OTPManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the server JSON on success. An error code from the server, or any parsing or storing
     * step that throws, is thrown to the caller. A fixed failure text is returned only when QR
     * resolution returns non-zero.
     */
    public  String activeOTP(Context context,String digipassID,String deviceUuid,String sessionId) throws Exception {
        // 激活在线OTP服务
        String jsonStr = ServiceRequestUtils.getInstance(context).bindOTP(deviceUuid, sessionId,digipassID );
        try {
            JSONUtils.parseResult(jsonStr, "code");
            ResponeCloudBean rs = JsonUtil.json2pojo(jsonStr, ResponeCloudBean.class);
            LogUtil.MiddAndTransI("ft_log_ACTIVE_OTP", rs.getCode());
            JSONUtils.parseData(rs.getData(context), "password");
            // Saved under the plain key "sn" with no digipassID prefix, so each activation
            // overwrites it; the native serial number is stored separately further down.
            saveData(context, "sn", JSONUtils.parseData(rs.getData(context), "sn"));
            String qrCode = JSONUtils.parseData(rs.getData(context), "qrCode");
            String pwd = JSONUtils.parseData(rs.getData(context), "password");
            OTPMString activationCode = new OTPMString();      // 用来存放激活码
            OTPMString otpSerialNumber = new OTPMString();                    // 用来存放otp序列号
            //参数为二维码去掉分号后的数据
            if (0 != OTPMobileAPI.resolveOfflineQRCode(qrCode.replace(";", ""), pwd, digipassID, activationCode, otpSerialNumber)) {
                // A non-zero native result means failure. AP, AC and the per-ID serial are not
                // stored in that case, though "sn" has already been written.
                return "解析二维码数据失败";

            }
            // AP, AC and the serial number are keyed per digipassID, so several IDs can coexist.
            saveData(context, digipassID + SP_KEY_OTP_AP, pwd);
            saveData(context, digipassID + SP_KEY_OTP_AC, activationCode.value);
            saveData(context, digipassID + SP_KEY_OTP_SN, otpSerialNumber.value);
            return jsonStr;
        }
       catch (Exception e) {
            // Rethrows the original exception, so the caller sees the same failure after it is
            // logged.
            e.printStackTrace();
            throw e;
        }
    }

    public String validateOTP(Context context) {
            try {
                String otpCifNo = SharePrefrenceUtils.spGetData(context, "otpCifNo");
                String SN = getData(context, otpCifNo + SP_KEY_OTP_SN);
                String AP = getData(context, otpCifNo + SP_KEY_OTP_AP);
                // Native code takes Unix seconds, so 1,700,000,000,000 ms becomes 1,700,000,000.
                int timeStump = (int) (System.currentTimeMillis()/1000);
                OTPMString OTP = new OTPMString();
                // The native call writes the code into OTP.value and returns 0 on success.
                int ret = OTPMobileAPI.genTOTP(SN, AP, timeStump, OTP);//生成OTP
                LogUtil.MiddAndTransI("ft_log_", "Generate_OTP:" + ret);
                if (0 != ret) {
                    return "生成OTP失败";
                }
                // A zero return with an empty value still counts as a failure.
                if ((null == OTP.value || "".equals(OTP.value))) {
                    return "生成OTP失败";
                }
                return OTP.value;
            } catch (Exception e) {
                e.printStackTrace();
                // The exception text is returned in place of an OTP, so callers get a String
                // either way.
                return e.getMessage();
            }
    }

    public String getVersion() {
        // Strips the fixed leading label so only the version text after it is returned.
        return OTPMobileAPI.getVersion().replace("OTP Mobile SDK V","");
    }
    /**
     * 存储信息
     */
    public static boolean saveData(Context context, String key, String value) {
        // This is the same OTP_KEY file that getData reads. commit writes synchronously and
        // returns whether the write succeeded.
        SharedPreferences preferences = context.getSharedPreferences(OTP_KEY,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    /**
     * 获取信息配置
     */
    public static String getData(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(OTP_KEY,
                Context.MODE_PRIVATE);
        String value = preferences.getString(key, "");
        return value;
    }
}
