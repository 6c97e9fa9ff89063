/*
 * Creates and uses a 128-bit AES key held in the Android keystore under a fixed alias, and builds
 * a key-file path inside the app's files directory. Methods return 0 on success or one of the
 * error codes below, and pass results back through caller-supplied arrays instead of throwing.
 * generatePreKey must have stored the key before preKeyEncrypt can work, and setContext must be
 * called before getKeyFilePath. The keystore is opened afresh in each method, so the only shared
 * state is the stored context.
 */
package com.zenlevex.keyboardlib.widget;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class PreKeyUtil
{
    private static final int AES_KEY_LENGTH = 128;
    private static final String FT_PRE_KEY_ALIAS = "FT#Pre$Key";
    /**
     * Error codes returned in place of 0; each starts with 0x1000000, so none equals success.
     */
    private static final int FILE_GEN_PRE_KEY_ERROR = 0x10000006;
    private static final int FILE_PRE_KEY_NOT_EXIST = 0x10000003;
    private static final int FILE_PRE_KEY_OTHER_ERROR = 0x1000000A;
    private static final int FILE_ANDROID_VERSION_TOO_LOW = 0x10000007;
    private static final int FILE_PRE_KEY_ENCRYPT_ERROR = 0x10000008;
    private static final int FILE_PRE_KEY_UTIL_NOT_INIT = 0x10000009;

    /**
     * Stays null until setContext is called, which makes getKeyFilePath fail with
     * FILE_PRE_KEY_UTIL_NOT_INIT.
     */
    private static Context mContext = null;
    /**
     * AES in ECB mode without padding: it takes no IV, and input must be a whole number of 16-byte
     * blocks.
     */
    private static String TRANSFORMATION = (KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_ECB + "/" + KeyProperties.ENCRYPTION_PADDING_NONE);

    /**
     * 生成预置Key
     *
     * @return 0 - 成功 出错则返回错误码
     */
    public static int generatePreKey() {

        /* If Pre Key has been generate, do nothing 如果预置Key已存在，不再生成 */
        if (0 == isPreKeyExist())
            return 0;

        // Only a result of 0 above skips generation; a keystore error from isPreKeyExist also
        // leads here.
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore has to be loaded, with no stream, before it can be used.
            keyStore.load(null);
        /* Generate the key if there is not any key entries in the key store */
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
            keyGenerator.init(AES_KEY_LENGTH);
            // The key is generated in software by the default provider and then imported, not
            // generated inside the keystore.
            SecretKey secretKey = keyGenerator.generateKey();
            // KeyProtection needs API 23; on older releases the generated key is discarded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Limits the key to ECB and no padding to match TRANSFORMATION, and turns off the
                // keystore's default randomized-encryption rule, which would otherwise reject this
                // IV-less mode.
                keyStore.setEntry(
                        FT_PRE_KEY_ALIAS,
                        new KeyStore.SecretKeyEntry(secretKey),
                        new KeyProtection.Builder(
                                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                                .setRandomizedEncryptionRequired(false)
                                .build());
                return 0;
            } else {
                return FILE_ANDROID_VERSION_TOO_LOW;
            }
        }catch (IOException | KeyStoreException | CertificateException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only after one of the caught exceptions.
        return FILE_GEN_PRE_KEY_ERROR;
    }

    /**
     * 通過PreKeyUtil獲取文件保存路徑
     *
     * @param pathbyte 路徑字符串存放於{@code byte}
     * @param length 路徑的長度存放於{@code length[0]}
     * @return 0 - 成功 出錯則返回错误码
     */
    public static int getKeyFilePath(byte[] pathbyte, int[] length) {
        if (null == mContext)
            return FILE_PRE_KEY_UTIL_NOT_INIT;

        final String FILESPATH = mContext.getFilesDir().getAbsolutePath();
        // The path is the files directory followed by softkey/file.Key.
        String path = FILESPATH + File.separator + "softkey" + File.separator + "file" + ".Key";
        // pathbyte must hold at least path.length() bytes, or arraycopy throws; length[0] receives
        // that same count.
        System.arraycopy(path.getBytes(), 0, pathbyte, 0, path.length());
        length[0] = path.length();
        return 0;
    }

    /**
     * 判断预置Key是否已经存在
     *
     * @return 0 - 已存在 出错则返回错误码
     */
    public static int isPreKeyExist() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(FT_PRE_KEY_ALIAS))
                return 0;
            else
                return FILE_PRE_KEY_NOT_EXIST;
        }
        catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Kept separate from FILE_PRE_KEY_NOT_EXIST: here the keystore could not be opened at all.
        return FILE_PRE_KEY_OTHER_ERROR;
    }

    /**
     * 用预置Key加密数据
     *
     * @param bToEnc    需要加密的數據存放於{@code byte}
     * @param nToEncLen 需要加密的數據的長度
     * @param bEnc       加密之後的數據存放於{@code byte}
     * @param nEncLen    加密之後的數據長度被存放於{@code nEncLen[0]}
     * @return 0 - 成功 出错则返回错误码
     */
    public static int preKeyEncrypt(byte[] bToEnc, int nToEncLen, byte[] bEnc, int[] nEncLen) {

        // Only a missing key returns early; a keystore failure falls through and ends as
        // FILE_PRE_KEY_ENCRYPT_ERROR.
        if (FILE_PRE_KEY_NOT_EXIST == isPreKeyExist())
            return FILE_PRE_KEY_NOT_EXIST;

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // No protection parameter is passed, since keystore entries have no password.
            SecretKey secretKey = ((KeyStore.SecretKeyEntry) keyStore.getEntry(FT_PRE_KEY_ALIAS, null)).getSecretKey();
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // Without padding, the output is as long as the input, so 32 bytes in gives 32 bytes
            // out; a length such as 20 throws IllegalBlockSizeException.
            byte[] tmp = cipher.doFinal(bToEnc, 0, nToEncLen);
            // bEnc must hold at least nToEncLen bytes.
            System.arraycopy(tmp, 0, bEnc, 0, tmp.length);
            nEncLen[0] = tmp.length;
            return 0;
        } catch (UnrecoverableEntryException | KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }

        return FILE_PRE_KEY_ENCRYPT_ERROR;
    }

    public static void setContext(Context ctx) {
        // Keeps the application context, not the given one, so an Activity is not held statically;
        // ctx must not be null.
        mContext = ctx.getApplicationContext();
    }
}
