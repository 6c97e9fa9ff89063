/*
 * Requests a certificate and binds it to the stored customer in three chained asynchronous calls.
 * makeCert sends a PKCS10 request with profile fields read from shared preferences, saves certCn
 * and certSn, and writes signCert through FTBankLoader. It then calls bindCert, which calls
 * bindOtp. Each step starts only from the previous step's onSuccess. A failed request at any step,
 * or a non-200 code in the first step, reports EXCEPTION (-1) through GlobalHandler.sendShow, and
 * the last step reports BIND_OTP_SUCCESS (6).
 */
package com.zenlevex.cloudUtils;

import android.content.Context;

import com.zenlevex.key.ApiManager;
import com.zenlevex.key.callback.CallBack;
import com.zenlevex.key.utils.LogUtil;
import com.zenlevex.key.utils.StringUtils;
import com.zenlevex.loader.FTBankLoader;

import java.util.HashMap;

public class CertUtils {

    /**
     * Lazily created single instance; the volatile field with the double check in certUtils() lets
     * threads that skip the lock see it fully built.
     */
    private static volatile CertUtils certUtils;
    /**
     * Compared as a string with the "code" field of each response.
     */
    String SUCCESS = "200";
    /**
     * First argument to GlobalHandler.sendShow whenever a step reports a failure.
     */
    int EXCEPTION = -1;
    /**
     * Sent only once, after the OTP binding returns code "200".
     */
    int BIND_OTP_SUCCESS = 6;

    private CertUtils() {
    }

    public static CertUtils certUtils() {
        if (null == certUtils) {
            synchronized (CertUtils.class) {
                if (null == certUtils) {
                    certUtils = new CertUtils();
                }
            }
        }
        return certUtils;
    }

    /**
     * certData goes out as the req field with reqType PKCS10, and the outcome reaches the caller
     * only through handleMsgListener.
     */
    public void makeCert(Context context, GlobalHandler.HandleMsgListener handleMsgListener, String certData) {

        // The stored user name plus a fresh nonce; this combined value is what bindCert receives
        // later.
        String userName = SharePrefrenceUtils.spGetData(context, "userName") + StringUtils.getNonceStr();
        // Read before the request, so the keys written in onSuccess use the cifNo stored at call
        // time.
        String cifNo = SharePrefrenceUtils.spGetData(context, "cifNo");
        String userIdNo = SharePrefrenceUtils.spGetData(context, "userIdNo");
        String userOrg = SharePrefrenceUtils.spGetData(context, "cert_O");
        String userOrgUnit = SharePrefrenceUtils.spGetData(context, "cert_OU");
        // A new nonce on every call, not a stored value.
        String entRegisterNo=StringUtils.getNonce15Str();
        HashMap<String,String> param=new HashMap<>();
        param.put("userName", userName);
        param.put("userIdno", userIdNo);
        param.put("entRegisterNo", entRegisterNo);
        param.put("userCertType", "userCert9");
        param.put("userState", "新疆");
        param.put("userCity", "乌鲁木齐");
        param.put("userOrg", userOrg);
        param.put("userOrgUnit", userOrgUnit);
        param.put("raId", "10029010");
        param.put("userType", "user");
        param.put("keyType", "ECC");
        param.put("randomCode", "N");
        param.put("req", certData);
        param.put("reqType", "PKCS10");
        param.put("lraType", "OSCCA_ECC_KEYPAIR");
        param.put("itemType", "FLY");
        param.put("certType", "soft");

        ApiManager.getInstance().registerCert(param, new CallBack() {
            @Override
            public void onSuccess(String result) {
                try {
                    String code = JSONUtils.parseData(result, "code");
                    // When "code" is missing, parseData returns the empty string rather than
                    // null. This comparison then fails, and the error code is reported empty.
                    if (!code.equals(SUCCESS)) {
                        throw new Exception("ERROR CODE:" + code + "," + "MESSAGE:" + result);
                    }
                    String data = JSONUtils.parseData(result, "data");
                    String signCert = JSONUtils.parseData(data, "signCert");
                    String certCn = JSONUtils.parseData(data, "certCn");
                    String certSn = JSONUtils.parseData(data, "certSn");
                    // Keys are prefixed with cifNo, so for cifNo "C001" the entries are
                    // "C001certCn" and "C001certSn".
                    SharePrefrenceUtils.spSaveData(context, cifNo + "certCn", certCn);
                    SharePrefrenceUtils.spSaveData(context, cifNo + "certSn", certSn);
                    LogUtil.MiddAndTransI("ft_log_signCert", signCert);

                    // The response is only logged, and the certificate write below runs whatever
                    // it returns. It uses the shared OpenShield.sessionId.
                    String openShieldResponse = JointUtils.openShield(context, OpenShield.sessionId);

                    LogUtil.MiddAndTransI("ft_log", "openShieldResponse:" + openShieldResponse);

                    // An exception from any step in this block skips bindCert and goes to the
                    // catch below, which reports EXCEPTION with its message.
                    FTBankLoader.getIFT(context).FTWriteCert(signCert);

                    // Runs only after the certificate is written; certCn and certSn come from this
                    // response.
                    bindCert(context, handleMsgListener, certCn, userOrg, userOrgUnit, certSn, userName);

                } catch (Exception e) {
                    e.printStackTrace();
                    GlobalHandler.sendShow(EXCEPTION, e.getMessage(), handleMsgListener);
                }
            }

            @Override
            public void onFailure(Exception e) {
                GlobalHandler.sendShow(EXCEPTION, e.getMessage(), handleMsgListener);
                LogUtil.MiddAndTransE("ft_", "registerCert:" + e.getMessage());

            }
        });

    }

    public void bindCert(Context context, GlobalHandler.HandleMsgListener handleMsgListener, String certCn, String userOrg, String userOrgUnit, String certSn, String userName) {
        // The stored cifNo serves as both account and phone here and is passed on to bindOtp.
        String account = SharePrefrenceUtils.spGetData(context, "cifNo");
        HashMap<String,String> param=new HashMap<>();
        param.put("appid", "YOUR_APP_ID");
        param.put("cn", certCn);
        param.put("o", userOrg);
        param.put("ou", userOrgUnit);
        param.put("sn", certSn);
        param.put("account", account);
        param.put("phone", account);
        param.put("certType", "soft");
        ApiManager.getInstance().bindCert(param, new CallBack() {
            @Override
            public void onSuccess(String result) throws Exception {
                String code = JSONUtils.parseData(result, "code");
                if (!code.equals(SUCCESS)) {
                    throw new Exception("ERROR CODE:" + code + "," + "MESSAGE:" + result);
                }
                bindOtp(context, handleMsgListener, account);
            }

            @Override
            public void onFailure(Exception e) {
                GlobalHandler.sendShow(EXCEPTION, e.getMessage(), handleMsgListener);

            }
        });
    }

    public void bindOtp(Context context, GlobalHandler.HandleMsgListener handleMsgListener, String account) {
        // OTP serial number read from shared preferences under "otpSn".
        String sn = SharePrefrenceUtils.spGetData(context, "otpSn");
        HashMap<String,String> param=new HashMap<>();
        param.put("account", account);
        param.put("sn", sn);
        ApiManager.getInstance().bindOtp(param, new CallBack() {
            @Override
            public void onSuccess(String result) throws Exception {
                String code = JSONUtils.parseData(result, "code");
                if (!code.equals(SUCCESS)) {
                    throw new Exception("ERROR CODE:" + code + "," + "MESSAGE:" + result);
                }
                // The handler receives BIND_OTP_SUCCESS together with code, which is "200" at this
                // point.
                GlobalHandler.sendShow(BIND_OTP_SUCCESS, code, handleMsgListener);
            }

            @Override
            public void onFailure(Exception e) {
                GlobalHandler.sendShow(EXCEPTION, e.getMessage(), handleMsgListener);

            }
        });

    }
}
