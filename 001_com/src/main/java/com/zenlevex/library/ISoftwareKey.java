/*
 * Declares a soft-key service contract: PKCS#10 requests, certificate writing, PKCS#7 building,
 * digital envelopes, account and session state, and TEE PIN, signing and update calls, plus two
 * multi-step joint operations. Every method declares SoftwareKeyException as its failure channel,
 * and its int codes come from the tables in CodeException and from aliases of them. Joint key
 * generation runs Step1 then Step2. Joint signing runs Step1, Step2, Step3, and the later steps
 * take values from the other party. Int selectors for hash and signature algorithms sit at
 * interface level.
 */
package com.zenlevex.library;

import android.content.Context;

public interface ISoftwareKey {

    /**
     * Abstract root of the coded errors: a subclass must supply the numeric code, the remaining
     * PIN tries and the message. The constants group codes by their high bits: 0x1000xxxx for
     * function and algorithm failures, 0x2000xxxx for file and pre-key failures, 0x00CAxxxx for
     * TEE failures, and 0 to 3 for general status.
     */
    abstract class CodeException extends Exception {
        public static final int FT_SUCCESS = 0;
        public static final int FT_OPERATION_FAILED = 1;
        public static final int FT_INVALID_PARAMETER = 2;
        public static final int FT_DEVICE_BUSY = 3;
        public abstract int getErrorCode();
        public abstract int getPinRetryTimes();
        /**
         * Redeclared abstract so a concrete subclass must override it instead of inheriting
         * Throwable's message handling.
         */
        @Override
        public abstract String getMessage();
        /**
         * Listed out of numeric order, e.g. 0x10000002 before 0x10000001. The twenty values are
         * exactly 0x10000001 to 0x10000014 with none repeated, so each code maps to one name.
         */
        public static final int FT_CERTVALUE_ERR = 0x10000002;      //空证书值错误
        public static final int FT_BUFFER_TOO_SMALL = 0x10000003;   //数据长度错误
        public static final int FT_FUNCTION_FAILED = 0x10000001;    //函数功能调用失败
        public static final int FT_ALREADY_INITIALIZED = 0x10000005;//已经初始化
        public static final int FT_NOT_INITIALIZED = 0x10000004;    //未初始化即调用软加密函数
        public static final int FT_NOT_DEFTOKEN = 0x10000006;       //入参token不是默认项
        public static final int FT_INBUF_OVERSIZE = 0x10000007;     //算法接口输入长度太大
        public static final int FT_ALG_ERR = 0x10000009;            //算法计算错误
        public static final int FT_VERIFY_SIGNATURE_ERR = 0x10000008;//验签错误
        public static final int FT_P7_PLAIN_ERR = 0x1000000A;       //P7请求生成错误
        public static final int FT_P7_CERTORSIGN_ERR = 0x1000000B;  //P7响应数据解析错误
        public static final int FT_P7_FAILED = 0x1000000C;          //P7生成和解析错误
        public static final int FT_JOINT_GEN_KEYPAIR_ERR = 0x1000000D;//联合生成密钥对失败
        public static final int FT_JOINT_KEYPAIR_NOT_MATCH = 0x1000000E;//双方密钥对不匹配
        public static final int FT_JOINT_SIGN_ERR = 0x1000000F;     //联合签名出错
        public static final int FT_BASE64_ENCODE_ERR = 0x10000010;  //base64编码失败
        public static final int FT_BASE64_DECODE_ERR = 0x10000011;  //base64解码失败
        public static final int FT_DN_PARSE_ERR = 0x10000012;       //DN格式内容解析失败
        public static final int FT_PKCS10_GET_INFO_FAILED = 0x10000013;//获取pkcs10信息失败
        public static final int FT_PKCS10_REQUEST_FAILED = 0x10000014;//pkcs10请求失败

        /**
         * The values 0x20000003 and 0x20000006 to 0x2000000A are the same ints PreKeyUtil returns
         * from its own private constants, so its results can be compared against these names
         * directly.
         */
        public static final int FT_FILE_NOT_EXIST = 0x20000001;     //文件不存在
        public static final int FT_FILE_KEY_EXIST = 0x20000002;     //密钥已存在
        public static final int FT_FILE_PRE_KEY_NOT_EXIST = 0x20000003;//预置key不存在
        public static final int FT_FILE_BAD = 0x20000004;           //文件内容错误
        public static final int FT_FILE_HASH_ERROR = 0x20000005;    //HASH校验失败
        public static final int FT_FILE_GEN_PRE_KEY_ERROR = 0x20000006;//生成预置key错误
        public static final int FT_FILE_ANDROID_VERSION_TOO_LOW = 0x20000007;//Android版本过低
        public static final int FT_FILE_PRE_KEY_ENCRYPT_ERROR = 0x20000008;  //预置key加密错误
        public static final int FT_FILE_PRE_KEY_UTIL_NOT_INIT = 0x20000009;  //加密模块未初始化
        public static final int FT_FILE_PRE_KEY_OTHER_ERROR = 0x2000000A;     //加密Key异常错误
        public static final int FT_FILE_JAVA_VM_ERROR = 0x2000000B;           //java接口读取文件错误
        public static final int FT_FILE_DIR_ERROR = 0x2000000C;               //文件路径错误
        /**
         * These three carry an FTR_ prefix instead of FT_, so a search for FT_FILE_ misses them,
         * though they continue the same range.
         */
        public static final int FTR_FILE_WRITE_ERROR = 0x2000000D;//文件写入出错
        public static final int FTR_FILE_READ_ERROR = 0x2000000E; //文件读取出错
        public static final int FTR_FILE_DELETE_ERROR = 0x2000000F; //文件删除出错

        /**
         * TEE codes cover 0x00CA0001 to 0x00CA0010 with none missing, then jump to 0x00CA0100 and
         * 0x00CA0101 for the domain creation and download failures.
         */
        public static final int FT_TEE_USER_CANCEL = 0x00CA0003;  //用户取消操作
        public static final int FT_TEE_PERMISSION_NOT_SATISFIED = 0x00CA0002;  //权限不满足
        public static final int FT_TEE_TUI_TIMEOUT = 0x00CA0004;  //TUI超时
        public static final int FT_TEE_SIGN_ERROR = 0x00CA0005;  //签名错误
        public static final int FT_TEE_PASSWORD_FORMAT_ERROR = 0x00CA0007;  //pin码格式错误
        public static final int FT_TEE_PASSWORD_TWICE_NOT_MATCH = 0x00CA0008;  //两次输入的pin码不匹配
        public static final int FT_TEE_SN_NOT_MATCH = 0x00CA0009;  //源SN和现SN不匹配
        public static final int FT_TEE_SESSION_ERROR = 0x00CA000A;  //会话权限不满足/或不存在
        public static final int FT_TEE_HASH_ERROR = 0x00CA000B;     //hash错误
        public static final int FT_TEE_CRYPTION_ERROR = 0x00CA000C;  //加解密运算出错
        public static final int FT_TEE_PIN_LOCKED = 0x00CA000D;  //pin码锁死
        public static final int FT_TEE_PARAMETER_ERROR = 0x00CA000E;  //参数错误
        public static final int FT_TEE_COMM_ERROR = 0x00CA0001;  //通信无返回
        public static final int FT_TEE_XML_PARSE_ERROR = 0x00CA0006;  //从TEE获取的xml解析失败
        public static final int FT_TEE_OPEN_SE_ERROR = 0x00CA000F;    //打开SE错误
        public static final int FT_TEE_PIN_NO_EXIST = 0x00CA0010;    //pin码不存在
        public static final int FT_TEE_DOWNLOAD_ERROR = 0x00CA0101;    //下载失败
        public static final int FT_TEE_SECONDARY_SECURITY_DOMAIN_CREATION_ERROR = 0x00CA0100;    //创建辅助安全域失败
    }

    /**
     * Hash selectors. They share small ints with RSA and SM2 below: SHA256 and SM2 are both 1, and
     * SHA1 and RSA are both 0, so a bare int does not say which set it came from.
     */
    public static final int SHA1 = 0;
    public static final int SHA256 = 1;
    public static final int SM3 = 2;

    public static final int SM2 = 1;
    public static final int RSA = 0;

    /**
     * 为软证书生成‘证书请求数据块’，该‘证书请求数据块’将被用于交给CA去申请软证书。
     * @param subjectInfo 证书请求的用户信息
     */
    public String FTGetPKCS10(String subjectInfo, String signature) throws SoftwareKeyException;

    /**
     * 获取PKCS#10格式的证书申请文件
     * @throws CodeException
     */
    public String FTTEEGetPKCS10(String subjectInfo, String pin) throws SoftwareKeyException;

    /**
     * Takes the current and new PIN as plain strings. A failure comes back as
     * SoftwareKeyException, which also exposes getPinRetryTimes from CodeException.
     */
    public void FTTEEModifyPin(String oldPin, String newPin) throws SoftwareKeyException;

    /*
    * 设置数据存放路径
    * */
    public void FTSetDataPath(String varPath) throws SoftwareKeyException;

    /*
    * 设置一个已经存在的session
    * */
    public void FTSetSession(String session) throws SoftwareKeyException;

    /**
     * 写入证书
     * @throws CodeException
     */
    public void FTWriteCert(String varCert) throws SoftwareKeyException;

    /**
     * 数字信封加密
     * @param inData 待加密的字符串
     * @throws CodeException
     */
    public String FTEncEnvelope(String inData) throws SoftwareKeyException;

    /**
     * 数字信封解密
     * @param inData 待解密的字符串
     * @throws CodeException
     */
    public String FTDecEnvelope(String inData) throws SoftwareKeyException;

    /**
     * Starts the TEE side from a file path. Being void, it can signal failure only by throwing
     * SoftwareKeyException.
     */
    public void FTInitTEE(String filePath) throws SoftwareKeyException;

    /*
    * 获取数据存放路径
    * */
    public String FTGetDataPath() throws SoftwareKeyException;

    /*
    * 获取session
    * */
    public String FTGetSession() throws SoftwareKeyException;

    /**
     * 获取设备信息
     *
     * @param context 当前的context
     * @return 设备信息
     */
    public String FTGetDeviceInfo(Context context) throws SoftwareKeyException;

    /**
     * 生成P7格式数据
     * @throws CodeException
     */
    public String FTGetPKCS7(String dn, String signData, String signature) throws SoftwareKeyException;

    /**
     * 设置账户信息
     */
    public void FTSetAccountInfo(String accountID) throws SoftwareKeyException;

    /**
     * 获取上一条错误日志
     * @return 错误日志
     */
    public String FTGetLastErrorLog() throws SoftwareKeyException;

    /**
     * 注销软加密服务
     */
    public void FTUnregister(String accountInfo) throws SoftwareKeyException;

    /**
     * Returns the signature of strdata as a String. hashmode and sigmode are plain ints whose
     * names match the SHA1/SHA256/SM3 and RSA/SM2 selectors above.
     */
    public String FTTEESign(String tipword, String randomkey, String strdata, int hashmode, int sigmode) throws SoftwareKeyException;

    /**
     * 联合生成密钥对-步骤一
     * @throws CodeException
     */
    public String FTJointGenKeyPairStep1(String dn) throws SoftwareKeyException;

    /**
     * 联合生成密钥对-步骤二
     * @throws CodeException
     */
    public String FTJointGenKeyPairStep2(String otherPubKey, String otherJointPubKey) throws SoftwareKeyException;

    /**
     * First of the three joint signing calls. Step2 then takes the other party's KG, S1 and R
     * values and Step3 takes its S2, so the calls must run in order 1, 2, 3.
     */
    public String FTJointSignStep1(int signAlgorithm, int hashAlgorithm) throws SoftwareKeyException;

    /**
     * 联合签名-步骤二
     * @throws CodeException
     */
    public String FTJointSignStep2(String signData, String otherRandomKG, String otherS1, String otherR) throws SoftwareKeyException;

    /**
     * 联合签名-步骤三
     * @throws CodeException
     */
    public String FTJointSignStep3(String otherS2) throws SoftwareKeyException;

    /**
     * Like FTInitTEE it is void, so success is simply returning without an exception.
     */
    public void FTUpdateTEE(String soPath, String mnrp) throws SoftwareKeyException;


    /**
     * The exception type every method above declares. It adds getErrorSubcode and getErrorCode2 to
     * the inherited getters and re-declares many CodeException values under other names, so one
     * int can be checked against either name.
     */
    abstract class SoftwareKeyException extends CodeException {
        /**
         * Each equals the FT_FILE_ constant with the same suffix, e.g. PRE_KEY_NOT_EXIST and
         * FT_FILE_PRE_KEY_NOT_EXIST are both 0x20000003.
         */
        public static final int PRE_KEY_NOT_EXIST = 0x20000003;
        public static final int GEN_PRE_KEY_ERROR = 0x20000006;
        public static final int PRE_KEY_ENCRYPT_ERROR = 0x20000008;
        public static final int UTIL_NOT_INIT = 0x20000009;
        public static final int PRE_KEY_OTHER_ERROR = 0x2000000a;

        /**
         * Each name spells its value in decimal: 0x10000001 is 268435457 and 0x00ca0001 is
         * 13238273. This helps when a code is logged as a decimal int.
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
         * This run omits 0x20000003 and 0x20000006 to 0x2000000A, which appear by name above and
         * as ANDROID_VERSION_TOO_LOW below.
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
         * A separate small code set on 0 to 3. It shares those ints with CodeException's
         * FT_SUCCESS to FT_DEVICE_BUSY under different names, e.g. 1 is INVALID_PARAM here but
         * FT_OPERATION_FAILED there.
         */
        public static final int NO_ERROR = 0x00000000;
        public static final int INVALID_PARAM = 0x00000001;
        public static final int BUFFER_TOO_SMALL = 0x00000002;
        public static final int UNKNOWN_ERROR = 0x00000003;

        /**
         * Same value as FT_FILE_ANDROID_VERSION_TOO_LOW, the code PreKeyUtil.generatePreKey
         * returns on devices below API 23.
         */
        public static final int ANDROID_VERSION_TOO_LOW = 0x20000007;

        /**
         * Extra detail code besides getErrorCode; this type does not fix how it and getErrorCode2
         * relate to the main code.
         */
        public abstract int getErrorSubcode();

        public abstract int getErrorCode2();

        @Override
        public abstract String getMessage();

    }
}
