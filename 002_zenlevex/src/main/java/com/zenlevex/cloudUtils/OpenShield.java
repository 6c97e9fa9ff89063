/*
 * Runs the cloud-shield server calls on background threads through one shared instance, and
 * reports each outcome to a listener with GlobalHandler.sendShow and an integer code. getPubKey
 * chains several requests: it loads save-path data, opens a session, can check the environment and
 * activate OTP, and then fetches the PIN public key. Each step passes the sessionId from the
 * previous response into the next call. The static sessionId is shared with checkEnvironment,
 * which also replaces it, while setPin and verifyPin read HttpUtils.mSessionId instead.
 * Certificate fields and the OTP serial are saved through SharePrefrenceUtils.
 */
package com.zenlevex.cloudUtils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenlevex.key.bean.ResponeCloudBean;
import com.zenlevex.key.utils.JsonUtil;
import com.zenlevex.key.utils.LogUtil;
import com.zenlevex.loader.FTBankLoader;
import com.zenlevex.manager.OTPManager;

public class OpenShield {
    /**
     * Static, so every call sees the same value. Each step of getPubKey and checkEnvironment
     * overwrites it from a background thread with the sessionId in its response.
     */
    public static String sessionId;
    private OpenShield() {
    }
    /**
     * Prefix for every log tag built here, for example "FT_ERROR_CODE_PUBKEY" for the public key
     * step.
     */
    final private String TAG = "FT_ERROR_CODE_";
    /**
     * Code sent to the listener when any step throws. The exception message, which may be null,
     * becomes the payload.
     */
    final private int EXCEPTION = -1;

    /**
     * Marked volatile so that a thread passing the unlocked check in getOpenShield sees a fully
     * built instance.
     */
    private static volatile OpenShield openShield = null;

    /**
     * The first check skips the lock once the instance exists. The second check, inside the lock,
     * stops two racing threads from each building one.
     */
    public static OpenShield getOpenShield() {
        if (openShield == null) {
            synchronized (OpenShield.class) {
                if (openShield == null) {
                    openShield = new OpenShield();
                }
            }
        }
        return openShield;
    }

    /**
     * Hold the values parsed from the latest server responses. cert_O, cert_OU and sn are also
     * written to preferences, so they outlive this object.
     */
    private String pubKey = null;
    private String otpPassword;
    private String certSn;
    private String certCn;
    private String sn;
    private String cert_O;
    private String cert_OU;


    /**
     * Starts a worker thread and returns at once. sessionTag goes to createSession and, when it is
     * "login", skips the environment check. isOpen decides whether OTP is activated. The listener
     * receives either SET_PUBKEY (1) with the key or EXCEPTION (-1).
     */
    public void getPubKey(Context mContext, GlobalHandler.HandleMsgListener msgListener, Boolean isOpen, String sessionTag) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives this thread a looper, so loopUntilHandled can build a Handler here.
                // Without it, Looper.myLooper() would return null.
                Looper.prepare();
                try {
                    // spGetData returns "" when no cifNo is stored, and that empty string is
                    // passed on to the check unchanged.
                    String cifNo = SharePrefrenceUtils.spGetData(mContext, "cifNo");

                    String getSavePath = JointUtils.trustSavePath(mContext, JointUtils.deviceModel, JointUtils.productName);
                    ResponeCloudBean savePathBean = JsonUtil.json2pojo(getSavePath, ResponeCloudBean.class);
                    LogUtil.MiddAndTransI(TAG + "SAVE_PATH", savePathBean.getCode());
                    String teeSupport = JSONUtils.parseData(savePathBean.getData(mContext), "teeSupport");
                    // The session opened here seeds sessionId and is registered with FTBankLoader
                    // before any later request uses it.
                    ResponeCloudBean openSessionBean = JsonUtil.json2pojo(JointUtils.createSession(sessionTag), ResponeCloudBean.class);
                    LogUtil.MiddAndTransI(TAG + "OPEN_SESSION", openSessionBean.getCode());
                    sessionId = JSONUtils.parseData(openSessionBean.getData(mContext), "sessionId");
                    FTBankLoader.getIFT(mContext).FTSetSession(sessionId);
                    // With the "login" tag, sessionId stays the one from createSession. A null
                    // sessionTag throws here and is reported through the catch block.
                    if (!sessionTag.equals("login")) {
                        String checkEnvironment = JointUtils.checkEnvironment(sessionId, JointUtils.UUID, "1101", "1.1", JointUtils.otpVersion, "1.1", JointUtils.isRoot, JointUtils.isDebug, "N", JointUtils.deviceModel, JointUtils.deviceSysType, cifNo, JointUtils.productName);
                        ResponeCloudBean mesBean = JsonUtil.json2pojo(checkEnvironment, ResponeCloudBean.class);
                        LogUtil.MiddAndTransI(TAG + "CHECK_ENVIRONMENT", mesBean.getCode());
                        // The environment check returns a new sessionId, which replaces the one
                        // from createSession for the steps that follow.
                        sessionId = JSONUtils.parseData(mesBean.getData(mContext), "sessionId");
                        cert_O = JSONUtils.parseData(mesBean.getData(mContext), "o");
                        cert_OU = JSONUtils.parseData(mesBean.getData(mContext), "ou");
                        SharePrefrenceUtils.spSaveData(mContext, "cert_O", cert_O);
                        SharePrefrenceUtils.spSaveData(mContext, "cert_OU", cert_OU);
                    }

                    // isOpen is a Boolean, so a null value throws on unboxing and ends in the
                    // catch block.
                    if (isOpen) {
                        String otpCifNo = SharePrefrenceUtils.spGetData(mContext, "otpCifNo");
                        // Uses the separately stored otpCifNo, not cifNo, and the response again
                        // carries a fresh sessionId.
                        String activeOTP = OTPManager.getInstance().activeOTP(mContext, otpCifNo, JointUtils.UUID, sessionId);
                        ResponeCloudBean otpBean = JsonUtil.json2pojo(activeOTP, ResponeCloudBean.class);
                        LogUtil.MiddAndTransI(TAG + "ACTIVE_OTP", otpBean.getCode());
                        sessionId = JSONUtils.parseData(otpBean.getData(mContext), "sessionId");
                        otpPassword = JSONUtils.parseData(otpBean.getData(mContext), "password");
                        sn = JSONUtils.parseData(otpBean.getData(mContext), "sn");
                        SharePrefrenceUtils.spSaveData(mContext, "otpSn", sn);
                    }
                    // Uses whichever sessionId the last completed step produced. For example, with
                    // tag "login" and isOpen false, that is still the createSession value.
                    String pubKeyResponse = JointUtils.getPinPubKey(sessionId);
                    ResponeCloudBean bean = JsonUtil.json2pojo(pubKeyResponse, ResponeCloudBean.class);
                    LogUtil.MiddAndTransI(TAG + "PUBKEY", bean.getCode());
                    pubKey = JSONUtils.parseData(bean.getData(mContext), "pubKey");
                    GlobalHandler.sendShow(SET_PUBKEY, pubKey, msgListener);
                } catch (Exception e) {
                    GlobalHandler.sendShow(EXCEPTION, e.getMessage(), msgListener);
                    e.printStackTrace();
                }
                // Reached after both success and failure, so this thread's looper drains and the
                // thread always ends.
                loopUntilHandled();
            }
        }).start();
    }

    final private int SET_PUBKEY = 1;

    /**
     * Sends both encrypted PIN values with HttpUtils.mSessionId. The response code is only logged,
     * and SET_PIN (2) with "SUCCESS" follows whenever no exception is thrown.
     */
    public void setPin(Context mContext, GlobalHandler.HandleMsgListener msgListener, String mSetPinEnc, String mConfirmPinEnc) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    String setPinInfo = JointUtils.setPin(HttpUtils.mSessionId, mSetPinEnc, mConfirmPinEnc);
                    ResponeCloudBean stringbean = JsonUtil.json2pojo(setPinInfo, ResponeCloudBean.class);
                    LogUtil.MiddAndTransI("ft_log_SET_PIN", stringbean.getCode());
                    GlobalHandler.sendShow(SET_PIN, "SUCCESS", msgListener);
                } catch (Exception e) {
                    e.printStackTrace();
                    GlobalHandler.sendShow(EXCEPTION, e.getMessage(), msgListener);
                }
                loopUntilHandled();

            }
        }).start();
    }

    final private int SET_PIN = 2;

    /**
     * Runs the same environment check as getPubKey, on its own, with the current static sessionId.
     * That value is null until getPubKey has set it. On success, sessionId and the certificate
     * fields are replaced, and CHECK_ENVIRONMENT (4) is sent.
     */
    public void checkEnvironment(Context mContext, GlobalHandler.HandleMsgListener msgListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String cifNo = SharePrefrenceUtils.spGetData(mContext, "cifNo");
                    String checkEnvironment = JointUtils.checkEnvironment(sessionId, JointUtils.UUID, "1101", "1.1", JointUtils.otpVersion, "1.1",
                            JointUtils.isRoot, JointUtils.isDebug, "N", JointUtils.deviceModel, JointUtils.deviceSysType, cifNo, JointUtils.productName);
                    ResponeCloudBean mesBean = JsonUtil.json2pojo(checkEnvironment, ResponeCloudBean.class);
                    LogUtil.MiddAndTransI(TAG + "CHECK_ENVIRONMENT", mesBean.getCode());
                    sessionId = JSONUtils.parseData(mesBean.getData(mContext), "sessionId");
                    cert_O = JSONUtils.parseData(mesBean.getData(mContext), "o");
                    cert_OU = JSONUtils.parseData(mesBean.getData(mContext), "ou");
                    SharePrefrenceUtils.spSaveData(mContext, "cert_O", cert_O);
                    SharePrefrenceUtils.spSaveData(mContext, "cert_OU", cert_OU);
                    GlobalHandler.sendShow(CHECK_ENVIRONMENT, "SUCCESS", msgListener);
                } catch (Exception e) {
                    e.printStackTrace();
                    GlobalHandler.sendShow(EXCEPTION, e.getMessage(), msgListener);
                }
            }
        }).start();
    }

    final private int CHECK_ENVIRONMENT = 4;

    /**
     * Sends the encrypted PIN with HttpUtils.mSessionId. VERIFY_PIN (3) with "SUCCESS" is reported
     * whenever the response parses, and the code is only logged.
     */
    public void verifyPin(Context mContext, GlobalHandler.HandleMsgListener msgListener, String mVerifyPinEnc) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    String verifyInfo = JointUtils.verifyPin(HttpUtils.mSessionId, mVerifyPinEnc);
                    ResponeCloudBean bean = JsonUtil.json2pojo(verifyInfo, ResponeCloudBean.class);
                    LogUtil.MiddAndTransI("ft_log_VERIFY_PIN", bean.getCode());
                    GlobalHandler.sendShow(VERIFY_PIN, "SUCCESS", msgListener);
                } catch (Exception e) {
                    e.printStackTrace();
                    GlobalHandler.sendShow(EXCEPTION, e.getMessage(), msgListener);
                }
                loopUntilHandled();
            }
        }).start();
    }

    final private int VERIFY_PIN = 3;

    /**
     * 处理本线程已发出的消息，处理完后退出 Looper，线程随之结束
     */
    private static void loopUntilHandled() {
        // The quit task is queued behind any messages this thread has already posted. quitSafely
        // lets those run first, so loop() handles them and then returns instead of blocking
        // forever.
        new Handler(Looper.myLooper()).post(Looper.myLooper()::quitSafely);
        Looper.loop();
    }
}
