/*
 * Implements the software-key interface. Most key operations pass caller-allocated byte buffers to
 * native FTNatives calls. The single instance is built on the first getInstance call, which loads
 * the native library. FTSetAccountInfo must then reinitialize the native module on a per-account
 * directory before the key generation, signing, PKCS and certificate calls pass their account
 * check. Key generation runs Step1 and then Step2, because Step1 stores the DN that Step2 sends;
 * signing runs its three steps in order. Native failures are appended to last.log and thrown as
 * SoftwareKeyExceptionImpl with the native return code.
 */
package com.zenlevex.library;

import app.device.DeviceInfo;
import app.device.error.SoftwareKeyExceptionImpl;

import android.content.Context;
import android.util.Log;

import com.zenlevex.library.bean.FT_INIT_PARAM;
import com.zenlevex.library.natives.FTNatives;
import com.zenlevex.library.prekey.PreKeyUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android 虚拟令牌接口。
 * 
 */
@SuppressWarnings("deprecation")
public class FTSoftwareKeyImpl implements ISoftwareKey {

    /**
     * Overwritten on every getInstance call. FTSetAccountInfo reads it to find the files
     * directory.
     */
    public static Context mContext;
    private static final String DATA_PATH_FILE = "File";
    private static final String DATA_PATH_KEYCHAIN = "KeyChain";
    private static final String DATA_PATH_TEE = "TEE";

    private static volatile FTSoftwareKeyImpl instance = null;

    private String filePath;
    private String dataPath = "";
    private String session = "";
    /**
     * Set by FTJointGenKeyPairStep1 and read by FTJointGenKeyPairStep2. It stays "" if Step2 runs
     * first.
     */
    private String dn = "";
    private String lastErrorLog = "";
    /**
     * Native file path of the error log, <filesDir>/last.log. saveErrorLog writes to it and
     * FTGetLastErrorLog reads it.
     */
    private String logPath = "";
    private String accountInfo = "";

    /**
     * Loading the native library here comes before any FTNatives call made through this instance.
     */
    private FTSoftwareKeyImpl(Context context) {
        filePath = context.getFilesDir().getAbsolutePath();
        logPath = context.getFilesDir() + File.separator + "last.log";
        FTNatives.loadLibrary(context);
        PreKeyUtil.setContext(context);

    }

    public static FTSoftwareKeyImpl getInstance(Context context) {
        mContext  = context ;
        // Double-checked locking: the volatile field makes a fully built instance visible to other
        // threads, and the second null check inside the lock stops two threads from each building
        // one.
        if (instance == null) {
            synchronized (FTSoftwareKeyImpl.class) {
                if (instance == null) {
                    instance = new FTSoftwareKeyImpl(context);
                }
            }
        }
        return instance;
    }


    @Override
    public String FTGetDeviceInfo(Context context) throws SoftwareKeyException {

        return DeviceInfo.getDeviceInfoJson(context);
    }


    @Override
    public void FTSetAccountInfo(String accountInfo) throws SoftwareKeyException { // 添加账号数据位置
        // Any earlier native module state is finalized before the module is initialized again for
        // the new account.
        FTNatives.ModFinalize();
        // Every key operation below fails with FT_NOT_INITIALIZED until this holds a non-empty value.
        this.accountInfo = accountInfo;
        filePath = "";
        filePath = mContext.getFilesDir().getAbsolutePath();
         // Each account gets its own directory name under the files directory, for example
         // <filesDir>/alice for accountInfo "alice".
         filePath =filePath+ File.separator + accountInfo ;
         FT_INIT_PARAM param= new FT_INIT_PARAM(filePath);
        FTNatives.ModInitialize(param) ;
    }

    @Override
        public void FTSetDataPath(String dataPath) throws SoftwareKeyException {
        this.dataPath = dataPath;
    }

    @Override
    public String FTGetDataPath() throws SoftwareKeyException {
            return dataPath;
    }

    @Override
    public void FTSetSession(String session) throws SoftwareKeyException {
        this.session = session;
    }

    @Override
    public String FTGetSession() throws SoftwareKeyException {
        return session;
    }

    @Override
    public String FTJointGenKeyPairStep1(String DN) throws SoftwareKeyException {
        if (accountInfo == null || "".equals(accountInfo)) {
            // FT_NOT_INITIALIZED marks a missing account. The exception message is left empty.
            saveErrorLog("FTJointGenKeyPairStep1 errorCode : 0x" + Integer.toHexString(CodeException.FT_NOT_INITIALIZED) + ", account info null.");
            throw new SoftwareKeyExceptionImpl(CodeException.FT_NOT_INITIALIZED, "");
        }
        dn = DN;

        int[] pubkeyLen = new int[1];
        // Output capacity 8 * 128 = 1024 bytes. The native call writes the real length back into
        // pubkeyLen[0], and only that many bytes are decoded below.
        pubkeyLen[0] = 8 * 128;
        byte[] pubkey = new byte[pubkeyLen[0]];
        int ret = FTNatives.FT_SM2JointGenKeyPairStep1(pubkey, pubkeyLen);
        // Any nonzero return is logged in lowercase hex, for example "FTJointGenKeyPairStep1
        // errorCode : 0x1a", and thrown with the raw code and an empty message.
        if (ret != 0x00) {
            saveErrorLog("FTJointGenKeyPairStep1 errorCode : 0x" + Integer.toHexString(ret));
            throw new SoftwareKeyExceptionImpl(ret, "");
        }
        return new String(pubkey, 0, pubkeyLen[0]);
    }

    @Override
    public String FTJointGenKeyPairStep2(String otherPubKey, String otherJointPubKey) throws SoftwareKeyException {

        if (accountInfo == null || "".equals(accountInfo)) {
            saveErrorLog("FTJointGenKeyPairStep2 errorCode : 0x" + Integer.toHexString(CodeException.FT_NOT_INITIALIZED) + ", account info null.");
            throw new SoftwareKeyExceptionImpl(CodeException.FT_NOT_INITIALIZED, "");
        }

        int[] p10InfoLen = new int[1];
        p10InfoLen[0] = 8 * 512;
        byte[] p10Info = new byte[p10InfoLen[0]];

        // Sends the DN saved by Step1 together with the other party's two public keys. The native
        // code fills p10Info, with capacity 8 * 512 = 4096 bytes.
        int ret = FTNatives.FT_SM2JointGenKeyPairStep2(dn.getBytes(), otherPubKey.getBytes(), otherJointPubKey.getBytes(), p10Info, p10InfoLen);
        if (ret != 0x00) {
            saveErrorLog("FTJointGenKeyPairStep2 errorCode : 0x" + Integer.toHexString(ret));
            throw new SoftwareKeyExceptionImpl(ret, "");
        }
        return new String(p10Info, 0, p10InfoLen[0]);

    }

    @Override
    public String FTJointSignStep1(int signAlg, int hashAlg) throws SoftwareKeyException {

        if (accountInfo == null || "".equals(accountInfo)) {
            saveErrorLog("FTJointSignStep1 errorCode : 0x" + Integer.toHexString(CodeException.FT_NOT_INITIALIZED) + ", account info null.");
            throw new SoftwareKeyExceptionImpl(CodeException.FT_NOT_INITIALIZED, "");
        }
        int[] randomKGLen = new int[1];
        // The signAlg and hashAlg arguments are not passed to the native call.
        randomKGLen[0] = 8 * 512;
        byte[] randomKG = new byte[randomKGLen[0]];

        int ret = FTNatives.FT_SM2JointSignStep1(randomKG, randomKGLen);

        if (ret != 0x00) {
            saveErrorLog("FTJointSignStep1 errorCode : 0x" + Integer.toHexString(ret));
            throw new SoftwareKeyExceptionImpl(ret, "");
        }
        return new String(randomKG, 0, randomKGLen[0]);

    }

    @Override
    public String FTJointSignStep2(String signData, String otherRandomKG, String otherS1, String otherR) throws SoftwareKeyException {

        if (accountInfo == null || "".equals(accountInfo)) {
            saveErrorLog("FTJointSignStep2 errorCode : 0x" + Integer.toHexString(CodeException.FT_NOT_INITIALIZED) + ", account info null.");
            throw new SoftwareKeyExceptionImpl(CodeException.FT_NOT_INITIALIZED, "");
        }

        int[] s1Len = new int[1];
        s1Len[0] = 8 * 128;
        int[] s2Len = new int[1];
        s2Len[0] = 8 * 128;

        byte[] s1 = new byte[s1Len[0]];
        byte[] s2 = new byte[s2Len[0]];

        // Fills two 1024-byte outputs, s1 and s2, and writes their real lengths back into s1Len[0]
        // and s2Len[0].
        int ret = FTNatives.FT_SM2JointSignStep2(signData.getBytes(), otherRandomKG.getBytes(), otherS1.getBytes(), otherR.getBytes(), s1, s1Len, s2, s2Len);

        Log.e("SoftwareKey" , "signStep2=====>"+ ret );
        if (ret != 0x00) {
            saveErrorLog("FTJointSignStep2 errorCode : 0x" + Integer.toHexString(ret));
            throw new SoftwareKeyExceptionImpl(ret, "");
        }
        // Returns {"S1": ..., "S2": ...}. If a put throws, the error is logged and the object is
        // returned as far as it was built.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("S1", new String(s1, 0, s1Len[0]));
            jsonObject.put("S2", new String(s2, 0, s2Len[0]));
        } catch (JSONException e1) {
            saveErrorLog("FTJointSignStep2 build json err");
            e1.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    public String FTJointSignStep3(String otherS2) throws SoftwareKeyException {
        if (accountInfo == null || "".equals(accountInfo)) {
            saveErrorLog("FTJointSignStep3 errorCode : 0x" + Integer.toHexString(CodeException.FT_NOT_INITIALIZED) + ", account info null.");
            throw new SoftwareKeyExceptionImpl(CodeException.FT_NOT_INITIALIZED, "");
        }

        int[] signatureLen = new int[1];
        signatureLen[0] = 8 * 128;
        byte[] signature = new byte[signatureLen[0]];
        // The final signature is decoded from the first signatureLen[0] bytes of the 1024-byte
        // buffer.
        int ret = FTNatives.FT_SM2JointSignStep3(otherS2.getBytes(), signature, signatureLen);

        Log.e("SoftwareKey" , "signStep3=====>"+ ret );

        if (ret != 0x00) {
            saveErrorLog("FTJointSignStep3 errorCode : 0x" + Integer.toHexString(ret));
            throw new SoftwareKeyExceptionImpl(ret, "");
        }
        return new String(signature, 0, signatureLen[0]);

    }

    @Override
    public String FTGetPKCS7(String DN, String signData, String signature) throws SoftwareKeyException {
        if (accountInfo == null || "".equals(accountInfo)) {
            saveErrorLog("FTGetPKCS7 errorCode : 0x" + Integer.toHexString(CodeException.FT_NOT_INITIALIZED) + ", account info null.");
            throw new SoftwareKeyExceptionImpl(CodeException.FT_NOT_INITIALIZED, "");
        }
        int[] p7DataLen = new int[1];
        // The PKCS#7 output has 4 * 1024 = 4096 bytes of capacity. The bytes are trimmed to the
        // length returned by the native code before they are decoded.
        p7DataLen[0] = 4 * 1024;
        byte[] p7Data = new byte[p7DataLen[0]];

        int ret = FTNatives.FT_BuildPackCert2P7(DN.getBytes(), signData.getBytes(), signature.getBytes(), p7Data, p7DataLen);
        if (ret != 0x00) {
            saveErrorLog("FTGetPKCS7 errorCode : 0x" + Integer.toHexString(ret));
            throw new SoftwareKeyExceptionImpl(ret, "");
        }

        byte[] finalP7Data = new byte[p7DataLen[0]];
        System.arraycopy(p7Data, 0, finalP7Data, 0, p7DataLen[0]);

        return new String(finalP7Data);
    }

    @Override
    public String FTGetPKCS10(String pkcs10Info, String signature) throws SoftwareKeyException {

        if (accountInfo == null || "".equals(accountInfo)) {
            saveErrorLog("FTGetPKCS10 errorCode : 0x" + Integer.toHexString(CodeException.FT_NOT_INITIALIZED) + ", account info null.");
            throw new SoftwareKeyExceptionImpl(CodeException.FT_NOT_INITIALIZED, "");
        }
        int[] p10RequestLen = new int[1];
        p10RequestLen[0] = 8 * 512;
        byte[] p10Request = new byte[p10RequestLen[0]];

        // Builds the PKCS#10 request from the Step2 info and a signature into a 4096-byte buffer.
        int ret = FTNatives.FT_GetSM2PKCS10RequestData(pkcs10Info.getBytes(), signature.getBytes(), p10Request, p10RequestLen);

        if (ret != 0x00) {
            saveErrorLog("FTGetPKCS10 errorCode : 0x" + Integer.toHexString(ret));
            throw new SoftwareKeyExceptionImpl(ret, "");
        }

        return new String(p10Request, 0, p10RequestLen[0]);
    }

    @Override
    public void FTWriteCert(String cert) throws SoftwareKeyException {

        if (accountInfo == null || "".equals(accountInfo)) {
            saveErrorLog("FTWriteCert errorCode : 0x" + Integer.toHexString(CodeException.FT_NOT_INITIALIZED) + ", account info null.");
            throw new SoftwareKeyExceptionImpl(CodeException.FT_NOT_INITIALIZED, "");
        }

        // The single certificate is passed as a one-element array.
        int ret = FTNatives.FT_WriteCert(new String[]{cert});

        if (ret != 0x00) {
            saveErrorLog("FTWriteCert errorCode : 0x" + Integer.toHexString(ret));
            throw new SoftwareKeyExceptionImpl(ret, "");
        }
    }

    @Override
    public void FTUnregister(String accountInfo) throws SoftwareKeyException {

        // This tests the accountInfo argument, which hides the field of the same name, not the
        // account set by FTSetAccountInfo.
        if (accountInfo == null || "".equals(accountInfo)) {
            saveErrorLog("FTUnregister errorCode : 0x" + Integer.toHexString(CodeException.FT_NOT_INITIALIZED) + ", account info null.");
            throw new SoftwareKeyExceptionImpl(CodeException.FT_NOT_INITIALIZED, "");
        }

        int ret = FTNatives.FT_Unregister();
        if (ret != 0x00) {
            saveErrorLog("FTUnregister errorCode : 0x" + Integer.toHexString(ret));
            throw new SoftwareKeyExceptionImpl(ret, "");
        }
    }


    @Override
    public void FTInitTEE(String pin) throws SoftwareKeyException {
          return;
    }

    @Override
    public void FTUpdateTEE(String TAPath, String CAPPath) throws SoftwareKeyException {
             return;
    }

    @Override
    public String FTTEEGetPKCS10(String DN, String pin) throws SoftwareKeyException {
        return null;
    }

    @Override
    public String FTTEESign(String DN, String pin, String signData, int signAlg, int hashAlg) throws SoftwareKeyException {

        return null;
    }

    @Override
    public void FTTEEModifyPin(String oldPin, String newPin) throws SoftwareKeyException {

    }


    @Override
    public String FTGetLastErrorLog() throws SoftwareKeyException {

        // Reads at most 4096 bytes of the log file and decodes the length the native reader
        // reports in outLen[0].
        int[] outLen = new int[1];
        outLen[0] = 4 * 1024;
        byte[] outData = new byte[outLen[0]];

        FTNatives.readFile(outData, outLen, logPath.getBytes());

        return new String(outData, 0, outLen[0]);
    }

    @Override
    public String FTEncEnvelope(String inData) throws SoftwareKeyException {

        byte[] inBytes = inData.getBytes();
        int[] inputLen = new int[1];
        // The input length is the byte count of the platform-default encoding. The output capacity
        // is 5 * 1024 = 5120 bytes.
        inputLen[0] = inBytes.length;
        int[] outDataLen = new int[1];
        outDataLen[0] = 5 * 1024;
        byte[] outData = new byte[outDataLen[0]];

        FTNatives.encEnvelopePacked(inBytes, inputLen, outData, outDataLen);

        byte[] finalOutData = new byte[outDataLen[0]];
        System.arraycopy(outData, 0, finalOutData, 0, outDataLen[0]);

        return new String(finalOutData);
    }

    @Override
    public String FTDecEnvelope(String inData) throws SoftwareKeyException {

        int[] inputLen = new int[1];
        inputLen[0] = inData.length();
        int[] outDataLen = new int[1];
        // Up to 4096 bytes of decrypted output, trimmed to outDataLen[0] before decoding.
        outDataLen[0] = 4 * 1024;
        byte[] outData = new byte[outDataLen[0]];

        FTNatives.decEnvelopePacked(inData.getBytes(), inputLen, outData, outDataLen);

        byte[] finalOutData = new byte[outDataLen[0]];
        System.arraycopy(outData, 0, finalOutData, 0, outDataLen[0]);

        return new String(finalOutData);
    }

    /**
     * Errors are written to the native log file at logPath, so FTGetLastErrorLog can read them
     * back.
     */
    private void saveErrorLog(String log) {
        FTNatives.writeFile(log.getBytes(), log.length(), logPath.getBytes());
    }

}
