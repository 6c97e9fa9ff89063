/*
 * Drives a cloud-shield client by pairing calls to a key SDK, reached through FTBankLoader.getIFT,
 * with POSTs to gateway endpoints under SERVER_API. For key generation and signing, it chains
 * these into multi-step exchanges in which each SDK output goes to the server and the server's
 * reply feeds the next SDK step. getDeviceInfo must run first, because it stores the Context in
 * mContext, which most helpers use, and it caches device, version and environment values in static
 * fields. Most other methods build a parameter map, pass it through FormatEncData.formatData, post
 * it and return the raw response string unchecked.
 */
package com.zenlevex.cloudUtils;

import android.content.Context;
import android.util.Base64;

import com.zenlevex.key.bean.ResponeCloudBean;
import com.zenlevex.key.utils.JsonUtil;
import com.zenlevex.key.utils.LogUtil;
import com.zenlevex.key.utils.StringUtils;
import com.zenlevex.library.ISoftwareKey;
import com.zenlevex.loader.FTBankLoader;
import com.zenlevex.manager.OTPManager;

import java.util.HashMap;

public class JointUtils {
    public static Context mContext;
    /**
     * Gateway base URL, built once at class load. The cloudshield.host system property replaces
     * the default host, and each endpoint method appends its own path, such as gen/step1 or
     * session/create.
     */
    public static final String SERVER_API = System.getProperty("cloudshield.host", "https://203.0.113.10:18011") + "/cloud_shield/cloud-shield-gateway/api/";
    /**
     * Combined S1/S2 JSON from SDK signing step 2; each FTJoinSign run overwrites it.
     */
    private static String jsonS1S2SDK;
    /**
     * Result of the latest successful FTJoinSign run: the PKCS#10 string when needP10 is set,
     * otherwise the PKCS#7 string.
     */
    private static String signData;
    /**
     * Payload signed by the latest FTJoinSign run. The same value is sent to joint/step1 as the
     * digest and passed to SDK step 2 and to the PKCS builders.
     */
    public static String mSignData;

    /**
     * Device and environment values filled by getDeviceInfo. They start null, and any field that
     * getDeviceInfo does not reach before an exception keeps its earlier value.
     */
    public static String UUID;
    public static String sdkVersion;
    public static String otpVersion;
    public static String taVersion;
    public static String appletVersion;
    public static String isRoot;
    public static String isDebug;
    public static String isSimu;
    public static String deviceModel;
    public static String deviceSysType;
    public static String cifNo;
    public static String productName;

    /**
     * Key-generation step 1 in the SDK: the subject DN built by joinGenKeyPair goes in, and the
     * SDK's public key share comes back as a string.
     */
    public static String FTJointGenKeyPairStep1SDK(String certSubjectDN) throws Exception {
        String pubKeyASDK = FTBankLoader.getIFT(mContext).FTJointGenKeyPairStep1(certSubjectDN);
        return pubKeyASDK;
    }

    /**
     * Sends the SDK's public key share with the session id to gen/step1. The reply holds the
     * pubKey and jointPubKey fields that joinGenKeyPair extracts.
     */
    public static String FTJointGenKeyPairStep1Service(String pubKeyASDK, String str_sessionId) throws Exception {
        HashMap<String, String> param = new HashMap<>();
        param.put("pubKeyA", pubKeyASDK);
        param.put("sessionId", str_sessionId);
        String serviceUrl = SERVER_API + "gen/step1";
        String strResponse = HttpUtils.sendPostRequset(serviceUrl, FormatEncData.formatData(mContext, param), false);
        return strResponse;
    }

    /**
     * Key-generation step 2. The first argument is the reply's pubKey field and the second its
     * jointPubKey field; joinGenKeyPair returns the result as p10Plain.
     */
    public static String FTJointGenKeyPairStep2SDK(String pubKeyASDK, String param) throws Exception {
        String sdkStep2 = FTBankLoader.getIFT(mContext).FTJointGenKeyPairStep2(pubKeyASDK, param);
        return sdkStep2;
    }

    /**
     * Runs SDK step 1, then gen/step1, then SDK step 2. The Context argument only feeds the
     * preference read and reply parsing, while the SDK and HTTP helpers use the static mContext,
     * so getDeviceInfo must have run first. Any exception is sent to the listener with code -1,
     * and null is returned.
     */
    public static String joinGenKeyPair(String sessionId, Context mContext, GlobalHandler.HandleMsgListener mHandleListener) {
        String p10Plain = null;
        try {
            String cifNo = SharePrefrenceUtils.spGetData(mContext, "userName");
            String nonceStr = StringUtils.getNonceStr();
            // Appends the nonce to the stored userName before building the DN; e.g. userName u01
            // and nonce ab give C=u01ab|SM2|SM3|2.
            cifNo=cifNo+nonceStr;
            String certSubjectDN = "C=" + cifNo + "|SM2|SM3|2";
            LogUtil.MiddAndTransI("ft_log_DN",certSubjectDN);
            String pubKeyA = FTJointGenKeyPairStep1SDK(certSubjectDN);
            String strResponse = FTJointGenKeyPairStep1Service(pubKeyA, sessionId);
            ResponeCloudBean serviceResponseBean = JsonUtil.json2pojo(strResponse, ResponeCloudBean.class);
            LogUtil.MiddAndTransI("ft_log_GEN_KEYPARI1",serviceResponseBean.getCode());
            // The reply data is parsed twice: jointPubKey becomes the second SDK argument and
            // pubKey the first.
            String pubKeyB = JSONUtils.parseData(serviceResponseBean.getData(mContext), "jointPubKey");
            p10Plain = FTJointGenKeyPairStep2SDK(JSONUtils.parseData(serviceResponseBean.getData(mContext), "pubKey"), pubKeyB);
            LogUtil.MiddAndTransI("ft_log_p10Plain",p10Plain);
        } catch (Exception e) {
            e.printStackTrace();
            GlobalHandler.sendShow(-1, e.getMessage(), mHandleListener);
            return null;
        }
        return p10Plain;
    }

    /**
     * SDK signing step 1 for the given algorithm ids. FTJoinSign passes SM2 and SM3 and sends the
     * result to joint/step1.
     */
    public static String FTJointSignStep1SDK(int signAlgorithm, int hashAlgorithm) throws Exception {
        String s1SDK = FTBankLoader.getIFT(mContext).FTJointSignStep1(signAlgorithm, hashAlgorithm);
        return s1SDK;
    }

    /**
     * The first argument travels under randomKG and the signed payload under digest, so the
     * parameter names here do not match the wire keys.
     */
    public static String FTJointSignStep1Service(String rk_b, String digestData, String sessionId) throws Exception {
        HashMap<String, String> param = new HashMap<>();
        param.put("randomKG", rk_b);
        param.put("digest", digestData);
        param.put("sessionId", sessionId);
        String serviceUrl = SERVER_API  + "joint/step1";
        String strResponse = HttpUtils.sendPostRequset(serviceUrl, FormatEncData.formatData(mContext, param), false);
        return strResponse;
    }

    /**
     * Posts the S1 and S2 values from SDK step 2 under s1 and s2. The reply's s2 field feeds SDK
     * step 3.
     */
    public static String FTJointSignStep2Service(String jsonS1SDK, String jsonS2SDK, String sessionId) throws Exception {
        HashMap<String, String> param = new HashMap<>();
        param.put("s1", jsonS1SDK);
        param.put("s2", jsonS2SDK);
        param.put("sessionId", sessionId);
        String serviceUrl = SERVER_API +"joint/step2";
        String strResponse = HttpUtils.sendPostRequset(serviceUrl, FormatEncData.formatData(mContext, param), false);
        return strResponse;
    }

    /**
     * Combines the signed payload with the three joint/step1 reply fields and returns JSON holding
     * S1 and S2. FTJoinSign passes the reply's r field as s2Service.
     */
    public static String FTJointSignStep2SDK(String digestData, String rk_b, String s1SDK, String s2Service) throws Exception {
        String jsonS1S2SDK = FTBankLoader.getIFT(mContext).FTJointSignStep2(digestData, rk_b, s1SDK, s2Service);
        return jsonS1S2SDK;
    }

    /**
     * Final SDK signing step. Its output is the value handed to the PKCS#10 or PKCS#7 builder.
     */
    public static String FTJointSignStep3SDK(String jsonS1S2SDK) throws Exception {
        String retS = FTBankLoader.getIFT(mContext).FTJointSignStep3(jsonS1S2SDK);
        return retS;
    }

    /**
     * Runs SDK step 1, joint/step1, SDK step 2, joint/step2, SDK step 3, then wraps the result.
     * With needP10 set, the caller's data is signed and a PKCS#10 string is returned. Otherwise, a
     * Base64 account/timestamp payload is signed and packed as PKCS#7, sent to verity/p7, and the
     * reply message is passed on with code 5. Exceptions send code -1 and return null.
     */
    public static String FTJoinSign(Context context, String sessionId,
                                    GlobalHandler.HandleMsgListener mHandleListener, String signSourceData,
                                    boolean needP10) {
        try {
            String s1SDK = FTJointSignStep1SDK(ISoftwareKey.SM2, ISoftwareKey.SM3);
            String rk_b;
            String s2Service;
            String jsonS1SDK;
            // Reads the cifNo preference, unlike joinGenKeyPair, which uses userName. The value
            // only enters the payload when needP10 is false.
            String cifNo = SharePrefrenceUtils.spGetData(context, "cifNo");
            long timestamp = System.currentTimeMillis();
            if (needP10) {
                mSignData = signSourceData;
            } else {
                // Example: cifNo 42 at timestamp 1700 gives {"account":"42","timestamp":"1700"},
                // which is then Base64-encoded with the DEFAULT flag, so the encoded text ends
                // with a newline.
                mSignData = "{\"account\":\"" + cifNo
                        + "\",\"timestamp\":\"" + timestamp + "\"}";
                mSignData = Base64.encodeToString(mSignData.getBytes(), Base64.DEFAULT);
            }
            String strResponse = FTJointSignStep1Service(s1SDK, mSignData, sessionId);
            ResponeCloudBean serviceResponseBean = JsonUtil.json2pojo(strResponse, ResponeCloudBean.class);
            LogUtil.MiddAndTransI("ft_log_SIGN_1",serviceResponseBean.getCode());
            // The step-1 reply supplies s1, r and rk_b. All three go to SDK step 2 together with
            // the same payload that was sent as the digest.
            jsonS1SDK = JSONUtils.parseData(serviceResponseBean.getData(context), "s1");
            s2Service = JSONUtils.parseData(serviceResponseBean.getData(context), "r");
            rk_b = JSONUtils.parseData(serviceResponseBean.getData(context), "rk_b");
            jsonS1S2SDK = FTJointSignStep2SDK(mSignData, rk_b, jsonS1SDK, s2Service);
            LogUtil.MiddAndTransI("ft_","jsonS1S2SDK"+jsonS1S2SDK);
            // SDK step 2 output uses upper-case keys S1 and S2, while the server replies use
            // lower-case keys.
            String jsonS1Service = JSONUtils.parseData(jsonS1S2SDK, "S1");
            String jsonS2Service = JSONUtils.parseData(jsonS1S2SDK, "S2");
            String step2Response = FTJointSignStep2Service(jsonS1Service, jsonS2Service, sessionId);
            serviceResponseBean = JsonUtil.json2pojo(step2Response, ResponeCloudBean.class);
            LogUtil.MiddAndTransI("ft_log_SIGN_1",serviceResponseBean.getCode());
            String jsonS2SDK = JSONUtils.parseData(serviceResponseBean.getData(context), "s2");
            String retS = FTJointSignStep3SDK(jsonS2SDK);
            LogUtil.MiddAndTransI("ft_","RS"+retS);
            LogUtil.MiddAndTransI("ft_needP10", String.valueOf(needP10));
            if (needP10) {
                signData = FTBankLoader.getIFT(context).FTGetPKCS10(mSignData, retS);
                LogUtil.MiddAndTransI("ft_pkcs10SignData", signData);
            } else {
                // The PKCS#7 string is stored as the return value before verity/p7 is called. The
                // verification reply's code is only logged, and its msg goes to the listener with
                // code 5.
                String retStr = FTGetPKCS7("T=S", mSignData, retS);
                signData = retStr;
                serviceResponseBean = JsonUtil.json2pojo(verifyP7Sign(retStr), ResponeCloudBean.class);
                LogUtil.MiddAndTransI("ft_log_VERIFY_P7",serviceResponseBean.getCode());
                GlobalHandler.sendShow(5, serviceResponseBean.getMsg(), mHandleListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
            GlobalHandler.sendShow(-1, e.getMessage(), mHandleListener);
            return null;
        }
        return signData;
    }

    /**
     * Builds PKCS#7 through the SDK. FTJoinSign passes mode T=S with the signed payload and the
     * step-3 result.
     */
    public static String FTGetPKCS7(String mode, String signData, String retS) throws Exception {
        return FTBankLoader.getIFT(mContext).FTGetPKCS7(mode, signData, retS);
    }

    //获取信任库下载地址
    public static String trustSavePath(Context context, String deviceMode, String productName) throws Exception {
        // Formats with the passed Context rather than mContext, and posts with the third
        // sendPostRequset argument set to true.
        HashMap<String, String> param = new HashMap<>();
        param.put("deviceMode", deviceMode);
        param.put("productName", productName);
        String serviceUrl = SERVER_API +"get/trustSavePath";
        String strResponse = HttpUtils.sendPostRequset(serviceUrl, FormatEncData.formatData(context, param), true);
        return strResponse;
    }

    //创建session
    public static String createSession(String busCode) throws Exception {
        HashMap<String, String> param = new HashMap<>();
        param.put("businessCode", busCode);
        String serviceUrl = SERVER_API +"session/create";
        // Like trustSavePath and checkCifNo, this call posts with the third argument true.
        String strResponse = HttpUtils.sendPostRequset(serviceUrl, FormatEncData.formatData(mContext, param), true);
        return strResponse;
    }

    //检查手机环境上报服务器
    public static String checkEnvironment(String sessionId,String deviceUuid,String sdkV,
                                          String taV,String otpV,String appletV,String root,
                                          String debug,String simu,String deviceMode,String deviceSysType,String cifNo,String productName) throws Exception {
        // Each of the thirteen arguments is sent under its own key. The version, flag and device
        // values line up with the static fields that getDeviceInfo fills.
        HashMap<String, String> param = new HashMap<>();
        param.put("deviceUuid", deviceUuid);
        param.put("sdkVersion",sdkV);
        param.put("taVersion",taV);
        param.put("otpVersion",otpV);
        param.put("appletVersion",appletV);
        param.put("isRoot",root);
        param.put("isDebug",debug);
        param.put("isSimu",simu);
        param.put("deviceMode",deviceMode);
        param.put("deviceSysType",deviceSysType);
        param.put("cifNo",cifNo);
        param.put("productName",productName);
        param.put("sessionId",sessionId);
        String serviceUrl = SERVER_API+"env/check";
        String strResponse = HttpUtils.sendPostRequset(serviceUrl, FormatEncData.formatData(mContext, param), false);
        return strResponse;
    }

    //设置初始化密码
    public static String setPin(String sessionId,String pinDigest, String confirmPinDigest) throws Exception {
        // Both digests are forwarded as given; this method does not compare them.
        HashMap<String, String> param = new HashMap<>();
        param.put("sessionId", sessionId);
        param.put("pinDigest", pinDigest);
        param.put("confirmPinDigest", confirmPinDigest);
        String serviceUrl = SERVER_API+"pin/fit";
        String strResponse = HttpUtils.sendPostRequset(serviceUrl, FormatEncData.formatData(mContext, param), false);
        return strResponse;
    }

    //获取公钥证书
    public static String getPinPubKey(String sessionId) throws Exception {
        HashMap<String, String> param = new HashMap<>();
        param.put("sessionId", sessionId);
        String serviceUrl = SERVER_API +"pin/pubKey";
        String strResponse = HttpUtils.sendPostRequset(serviceUrl, FormatEncData.formatData(mContext, param), false);
        return strResponse;
    }

    /**
     * Sends the PIN digest with the session id and returns the reply without checking its code.
     */
    public static String verifyPin(String sessionId,String pinDigest) throws Exception {
        HashMap<String, String> param = new HashMap<>();
        param.put("pinDigest", pinDigest);
        param.put("sessionId",sessionId);
        String serviceUrl = SERVER_API +"pin/validate";
        String strResponse = HttpUtils.sendPostRequset(serviceUrl, FormatEncData.formatData(mContext, param), false);
        return strResponse;
    }

    /**
     * Stores the Context in mContext before anything that can throw, so later helpers have it even
     * if the SDK call fails. Most values come from the deviceInfo, versionInfo and environmentInfo
     * sections of the SDK's JSON, while otpVersion and cifNo come from OTPManager. Exceptions are
     * only printed.
     */
    public static void getDeviceInfo(Context context){
        String deviceInfoSDK="";
        try {
            mContext=context;
            deviceInfoSDK = FTBankLoader.getIFT(context).FTGetDeviceInfo(context);
            LogUtil.MiddAndTransI("ft_","deviceInfoSDK"+deviceInfoSDK);
            otpVersion= OTPManager.getInstance().getVersion();
            UUID=JSONUtils.parseData(deviceInfoSDK,"deviceInfo","UUID");
            sdkVersion=JSONUtils.parseData(deviceInfoSDK,"versionInfo","SdkVersion");
            taVersion=JSONUtils.parseData(deviceInfoSDK,"versionInfo","TaVersion");
            appletVersion=JSONUtils.parseData(deviceInfoSDK,"versionInfo","AppletVersion");
            isRoot=JSONUtils.parseData(deviceInfoSDK,"environmentInfo","IsRoot");
            isDebug=JSONUtils.parseData(deviceInfoSDK,"environmentInfo","IsDebugging");
            isSimu=JSONUtils.parseData(deviceInfoSDK,"environmentInfo","IsSimulator");
            deviceModel=JSONUtils.parseData(deviceInfoSDK,"deviceInfo","PhoneModels");
            deviceSysType=JSONUtils.parseData(deviceInfoSDK,"deviceInfo","SystemType");
            cifNo= OTPManager.getData(context,"cifNo");
            LogUtil.MiddAndTransI("ft_cifNo_SET",cifNo);
            productName=JSONUtils.parseData(deviceInfoSDK,"deviceInfo","ProductName");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //开启protect
    public static String openShield(Context context,String sessionId)throws Exception{
        // Cert values are stored per user under keys prefixed with cifNo; e.g. cifNo 42 reads
        // 42certCn and 42certSn.
        String cifNo=SharePrefrenceUtils.spGetData(context,"cifNo");
        String identity=SharePrefrenceUtils.spGetData(context,"userIdNo");
        String certCn = SharePrefrenceUtils.spGetData(context, cifNo + "certCn");
        // Only certCn is Base64-encoded (DEFAULT flag) before sending; certSn goes as stored.
        byte[] byTemp = Base64.encode(certCn.getBytes(), Base64.DEFAULT);
        certCn = new String(byTemp);
        String certSn = SharePrefrenceUtils.spGetData(context, cifNo + "certSn");
        HashMap<String, String> param = new HashMap<>();
        param.put("certCn", certCn);
        param.put("certSn",certSn);
        param.put("sessionId", sessionId);
        param.put("cifNo", cifNo);
        param.put("identity",identity);
        String serviceUrl = SERVER_API +"shield/open";
        String strResponse = HttpUtils.sendPostRequset(serviceUrl, FormatEncData.formatData(context, param), false);
        return strResponse;
    }

   //修改密码
    public static String changePin(String sessionId,String oldPinDigest,String newPinDigest, String confirmPinDigest) throws Exception {
        // All three digests are forwarded unchanged; the server is left to check that new and
        // confirm match.
        HashMap<String, String> param = new HashMap<>();
        param.put("sessionId", sessionId);
        param.put("oldPinDigest",oldPinDigest);
        param.put("newPinDigest",newPinDigest);
        param.put("confirmPinDigest", confirmPinDigest);
        String serviceUrl = SERVER_API +"pin/update";
        String strResponse = HttpUtils.sendPostRequset(serviceUrl,FormatEncData.formatData(mContext, param), false);
        return strResponse;
    }

    //注销protect
    public static  String closeCloudShield(String cifNo)throws Exception{
        // Takes cifNo as an argument instead of reading the stored preference, so the caller
        // chooses which account is removed.
        HashMap<String, String> param = new HashMap<>();
        param.put("cifNo", cifNo);
        String serviceUrl = SERVER_API +"shield/delete";
        String strResponse = HttpUtils.sendPostRequset(serviceUrl,FormatEncData.formatData(mContext, param), false);
        return strResponse;
    }

    //验签P7
	public static String verifyP7Sign(String signData)throws Exception{
        // The PKCS#7 string is sent under p7Key, and FTJoinSign parses the reply as
        // ResponeCloudBean.
        HashMap<String, String> param = new HashMap<>();
        param.put("p7Key", signData);
        String serviceUrl = SERVER_API +"verity/p7";
        String strResponse = HttpUtils.sendPostRequset(serviceUrl,FormatEncData.formatData(mContext, param), false);
        return strResponse;
    }

    //设置账户信息到SDK
    public static void setAccountInfo(Context context,String jsonAccountInfoSDK,GlobalHandler.HandleMsgListener listener){
        // Failures go to the listener with code -1 instead of being thrown, and the method returns
        // nothing to check.
        try {
            FTBankLoader.getIFT(context).FTSetAccountInfo(jsonAccountInfoSDK);
        } catch (Exception e) {
            e.printStackTrace();
            GlobalHandler.sendShow(-1, e.getMessage(), listener);
        }
    }

    /**
     * Sends the caller's root, debug and simulator flags with cifNo, and no session id is
     * included.
     */
    public static String checkCifNo(String cifNo,String isRoot,String isDebug,String isSimu)throws Exception{
        HashMap<String, String> param = new HashMap<>();
        param.put("cifNo", cifNo);
        param.put("isRoot",isRoot);
        param.put("isDebug",isDebug);
        param.put("isSimu",isSimu);
        String serviceUrl = SERVER_API +"cifNo/check";
        String strResponse = HttpUtils.sendPostRequset(serviceUrl,FormatEncData.formatData(mContext, param), true);
        return strResponse;
	}

}
