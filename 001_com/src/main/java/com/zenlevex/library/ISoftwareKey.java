package com.zenlevex.library;

import android.content.Context;

public interface ISoftwareKey {
    /**
     * Hash algorithm codes, passed as hashmode or hashAlgorithm.
     */
    public static final int SHA1 = 0;
    public static final int SHA256 = 1;
    public static final int SM3 = 2;

    /**
     * Signature algorithm codes, passed as sigmode or signAlgorithm. They reuse the hash code
     * values, RSA with SHA1 and SM2 with SHA256, so a code only has meaning together with the
     * parameter it is passed to.
     */
    public static final int SM2 = 1;
    public static final int RSA = 0;

    /**
     * 为软证书生成‘证书请求数据块’，该‘证书请求数据块’将被用于交给CA去申请软证书。
     * @param subjectInfo 证书请求的用户信息
     */
    public String FTGetPKCS10(String subjectInfo, String pin) throws SoftwareKeyException;

    public String FTTEEGetPKCS10(String subjectInfo, String pin) throws SoftwareKeyException;

    public void FTTEEModifyPin(String oldPin, String newPin) throws SoftwareKeyException;

    public void FTSetDataPath(String varPath) throws SoftwareKeyException;

    public void FTSetSession(String session) throws SoftwareKeyException;

    public void FTWriteCert(String varCert) throws SoftwareKeyException;

    public String FTEncEnvelope(String varDevId) throws SoftwareKeyException;

    public String FTDecEnvelope(String varSessKey) throws SoftwareKeyException;

    public void FTInitTEE(String filePath) throws SoftwareKeyException;

    public String FTGetDataPath() throws SoftwareKeyException;

    public String FTGetSession() throws SoftwareKeyException;

    public String FTGetDeviceInfo(Context context) throws SoftwareKeyException;

    public String FTGetPKCS7(String data, String authCode, String crlInfo) throws SoftwareKeyException;

    public void FTSetAccountInfo(String accountID) throws SoftwareKeyException;

    public String FTGetLastErrorLog() throws SoftwareKeyException;

    public void FTUnregister(String pin) throws SoftwareKeyException;

    public String FTTEESign(String tipword, String randomkey, String strdata, int hashmode, int sigmode) throws SoftwareKeyException;

    public String FTJointGenKeyPairStep1(String pin) throws SoftwareKeyException;

    public String FTJointGenKeyPairStep2(String aValue, String subjectInfo) throws SoftwareKeyException;

    /**
     * signAlgorithm takes SM2 or RSA, and hashAlgorithm takes SHA1, SHA256 or SM3. Swapping the
     * two arguments still compiles because both are int.
     */
    public String FTJointSignStep1(int signAlgorithm, int hashAlgorithm) throws SoftwareKeyException;

    public String FTJointSignStep2(String clientRandom, String pin, String pk, String hash) throws SoftwareKeyException;

    public String FTJointSignStep3(String signData) throws SoftwareKeyException;

    public void FTUpdateTEE(String soPath, String mnrp) throws SoftwareKeyException;


    /**
     * This class is abstract so each implementation supplies its own codes and text. Callers catch
     * this type and read getErrorSubcode and getErrorCode2.
     */
    abstract class SoftwareKeyException extends Exception {
        /**
         * These five codes and ANDROID_VERSION_TOO_LOW equal the FILE_* codes that PreKeyUtil
         * returns, so change both places together.
         */
        public static final int PRE_KEY_NOT_EXIST = 0x20000003;
        public static final int GEN_PRE_KEY_ERROR = 0x20000006;
        public static final int PRE_KEY_ENCRYPT_ERROR = 0x20000008;
        public static final int UTIL_NOT_INIT = 0x20000009;
        public static final int PRE_KEY_OTHER_ERROR = 0x2000000a;

        /**
         * Each name carries the decimal form of its value. For example, 0x10000001 is 268435457
         * and 0x00ca0001 is 13238273.
         */
        public static final int ERROR_268435457 = 0x10000001;
        public static final int ERROR_268435458 = 0x10000002;
        public static final int ERROR_268435459 = 0x10000003;
        public static final int ERROR_268435460 = 0x10000004;
        public static final int ERROR_268435461 = 0x10000005;
        public static final int ERROR_268435462 = 0x10000006;
        public static final int ERROR_268435463 = 0x10000007;
        public static final int ERROR_268435464 = 0x10000008;
        public static final int ERROR_268435465 = 0x10000009;
        public static final int ERROR_268435466 = 0x1000000a;
        public static final int ERROR_268435467 = 0x1000000b;
        public static final int ERROR_268435468 = 0x1000000c;
        public static final int ERROR_268435469 = 0x1000000d;
        public static final int ERROR_268435470 = 0x1000000e;
        public static final int ERROR_268435471 = 0x1000000f;
        public static final int ERROR_268435472 = 0x10000010;
        public static final int ERROR_268435473 = 0x10000011;
        public static final int ERROR_268435474 = 0x10000012;
        public static final int ERROR_268435475 = 0x10000013;
        public static final int ERROR_268435476 = 0x10000014;
        /**
         * The gaps in this 0x2000xxxx run are 0x20000003 and 0x20000006 to 0x2000000a. Those
         * values are the named pre-key and version codes.
         */
        public static final int ERROR_536870913 = 0x20000001;
        public static final int ERROR_536870914 = 0x20000002;
        public static final int ERROR_536870916 = 0x20000004;
        public static final int ERROR_536870917 = 0x20000005;
        public static final int ERROR_536870923 = 0x2000000b;
        public static final int ERROR_536870924 = 0x2000000c;
        public static final int ERROR_536870925 = 0x2000000d;
        public static final int ERROR_536870926 = 0x2000000e;
        public static final int ERROR_536870927 = 0x2000000f;
        public static final int ERROR_13238273 = 0x00ca0001;
        public static final int ERROR_13238274 = 0x00ca0002;
        public static final int ERROR_13238275 = 0x00ca0003;
        public static final int ERROR_13238276 = 0x00ca0004;
        public static final int ERROR_13238277 = 0x00ca0005;
        public static final int ERROR_13238278 = 0x00ca0006;
        public static final int ERROR_13238279 = 0x00ca0007;
        public static final int ERROR_13238280 = 0x00ca0008;
        public static final int ERROR_13238281 = 0x00ca0009;
        public static final int ERROR_13238282 = 0x00ca000a;
        public static final int ERROR_13238283 = 0x00ca000b;
        public static final int ERROR_13238284 = 0x00ca000c;
        public static final int ERROR_13238285 = 0x00ca000d;
        public static final int ERROR_13238286 = 0x00ca000e;
        public static final int ERROR_13238287 = 0x00ca000f;
        public static final int ERROR_13238288 = 0x00ca0010;
        public static final int ERROR_13238528 = 0x00ca0100;
        public static final int ERROR_13238529 = 0x00ca0101;

        /**
         * Zero means success, the same value PreKeyUtil returns when nothing fails.
         */
        public static final int NO_ERROR = 0x00000000;
        public static final int INVALID_PARAM = 0x00000001;
        public static final int BUFFER_TOO_SMALL = 0x00000002;
        public static final int UNKNOWN_ERROR = 0x00000003;

        public static final int ANDROID_VERSION_TOO_LOW = 0x20000007;

        public abstract int getErrorSubcode();

        public abstract int getErrorCode2();

        /**
         * getMessage is redeclared abstract so no subclass can fall back on Throwable's message.
         */
        @Override
        public abstract String getMessage();

    }
}
