package com.zenlevex.library;

import android.content.Context;

public interface ISoftwareKey {

    abstract class CodeException extends Exception {
        public static final int FT_SUCCESS = 0;
        public static final int FT_OPERATION_FAILED = 1;
        public static final int FT_INVALID_PARAMETER = 2;
        public static final int FT_DEVICE_BUSY = 3;
        public abstract int getErrorCode();
        public abstract int getPinRetryTimes();
        @Override
        public abstract String getMessage();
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
        public static final int FTR_FILE_WRITE_ERROR = 0x2000000D;//文件写入出错
        public static final int FTR_FILE_READ_ERROR = 0x2000000E; //文件读取出错
        public static final int FTR_FILE_DELETE_ERROR = 0x2000000F; //文件删除出错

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

    /*Algorithm*/
    final int RSA = 0X00000000;
    final int SM2 = 0X00000001;
    /*Hash Algorithm*/
    final int SHA1 = 0X00000000;
    final int SHA256 = 0X00000001;
    final int SM3 = 0X00000002;

    /*
    * 设置数据存放路径
    * */
    public void FTSetDataPath(String native_library_path)throws CodeException;

    /*
    * 获取数据存放路径
    * */
    String FTGetDataPath() throws CodeException;

    /**
     * 获取设备信息
     *
     * @param context 当前的context
     * @return 设备信息
     */
    String FTGetDeviceInfo(Context context) throws CodeException;

    /*
    * 获取session
    * */
    String FTGetSession()throws CodeException;

    /*
    * 设置一个已经存在的session
    * */
    void FTSetSession(String sessionID)throws CodeException;

    /**
     * 设置账户信息
     */
    void FTSetAccountInfo(String sessionID) throws CodeException;

    /**
     * 获取上一条错误日志
     * @return 错误日志
     */
    String FTGetLastErrorLog() throws CodeException;


    void FTInitTEE(String session) throws CodeException;

    void FTUpdateTEE(String guard_se_url, String session) throws CodeException;

    void FTTEEModifyPin(String session, String pin_id) throws CodeException;

    String FTTEESign(String enc_user_pin, String session, String pin_id, int algorithmId, int exterpin_sign) throws CodeException;


    /**
     * 注销软加密服务
     */
    void FTUnregister(String token) throws CodeException;

    /**
     * 联合签名-步骤一
     * @throws CodeException
     */
    String FTJointSignStep1(int scalar, int resultLen) throws CodeException;

    /**
     * 联合签名-步骤二
     * @throws CodeException
     */
    String FTJointSignStep2(String pGKb, String pMKb, String first, String session) throws CodeException;

    /**
     * 联合签名-步骤三
     * @throws CodeException
     */
    String FTJointSignStep3(String signature) throws CodeException;

    /**
     * 联合生成密钥对-步骤一
     * @throws CodeException
     */
    String FTJointGenKeyPairStep1(String scalar) throws CodeException;

    /**
     * 联合生成密钥对-步骤二
     * @throws CodeException
     */
    String FTJointGenKeyPairStep2(String first, String bhash) throws CodeException;

    /**
     * 写入证书
     * @throws CodeException
     */
    void FTWriteCert(String certificateBase64) throws CodeException;

    /**
     * 获取PKCS#10格式的证书申请数据
     * @throws CodeException
     */
    String FTGetPKCS10(String session, String base64) throws CodeException;

    /**
     * 获取PKCS#10格式的证书申请文件
     * @throws CodeException
     */
    String FTTEEGetPKCS10(String session, String keyId) throws CodeException;

    /**
     * 数字信封加密
     * @param base64 待加密的字符串
     * @throws CodeException
     */
    String FTEncEnvelope(String base64) throws CodeException;

    /**
     * 数字信封解密
     * @param base64 待解密的字符串
     * @throws CodeException
     */
    String FTDecEnvelope(String base64) throws CodeException;

    /**
     * 生成P7格式数据
     * @throws CodeException
     */
    String FTGetPKCS7(String base64, String keyId, String signAlgo) throws CodeException;
}
