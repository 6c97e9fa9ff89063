/*
 * Keeps one AES-128 key in the Android keystore under a fixed alias and encrypts raw blocks with
 * it, returning int codes (0 for success) instead of throwing. generatePreKey creates the key only
 * when isPreKeyExist reports it absent, and preKeyEncrypt checks existence again before use.
 * setContext must run before getKeyFilePath. The codes equal the 0x2000xxxx file codes in
 * ISoftwareKey.
 */
package com.zenlevex.library.prekey;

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

public class PreKeyUtil {
    // 128位密钥长度
    private static final int AES_KEY_LENGTH = 128;
    private static final String FT_PRE_KEY_ALIAS = "FT#Pre$Key";
    private static Context mContext;
    /**
     * ECB with no padding takes whole 16-byte blocks only, so inLen must be a multiple of 16 or
     * doFinal throws IllegalBlockSizeException, mapped to FILE_PRE_KEY_ENCRYPT_ERROR. It must
     * match the modes set in generatePreKey.
     */
    private static String TRANSFORMATION = "AES/ECB/NoPadding";

    private static final int FILE_PRE_KEY_NOT_EXIST = 0x20000003;
    private static final int FILE_GEN_PRE_KEY_ERROR = 0x20000006;
    private static final int FILE_ANDROID_VERSION_TOO_LOW = 0x20000007;
    private static final int FILE_PRE_KEY_ENCRYPT_ERROR = 0x20000008;
    private static final int FILE_PRE_KEY_UTIL_NOT_INIT = 0x20000009;
    private static final int FILE_PRE_KEY_OTHER_ERROR = 0x2000000a;


    public static void setContext(Context ctx) {
        // Stores the application context so a passed Activity is not held by this static field; a
        // null ctx throws here.
        mContext = ctx.getApplicationContext();
    }

    /**
     * Returns 0 if the alias exists, FILE_PRE_KEY_NOT_EXIST if not, and FILE_PRE_KEY_OTHER_ERROR
     * if the keystore cannot be opened. generatePreKey treats that third case as absent, while
     * preKeyEncrypt treats it as present.
     */
    public static int isPreKeyExist() {
        int ret;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            ret = keyStore.containsAlias(FT_PRE_KEY_ALIAS) ? 0 : FILE_PRE_KEY_NOT_EXIST;
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            ret = FILE_PRE_KEY_OTHER_ERROR;
        }
        return ret;
    }

    public static int generatePreKey() {
        int ret = 0;
        if (isPreKeyExist() != 0) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                // The key is generated in process memory, then imported with setEntry.
                // setRandomizedEncryptionRequired(false) lets the keystore accept the
                // deterministic ECB mode.
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                keyGen.init(AES_KEY_LENGTH);
                SecretKey secretKey = keyGen.generateKey();
                // KeyProtection needs API 23; below it nothing is stored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    keyStore.setEntry(
                            FT_PRE_KEY_ALIAS,
                            new KeyStore.SecretKeyEntry(secretKey),
                            new KeyProtection.Builder(
                                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                    .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                                    .setEncryptionPaddings(
                                            KeyProperties.ENCRYPTION_PADDING_NONE)
                                    .setRandomizedEncryptionRequired(false)
                                    .build());
                } else {
                    ret = FILE_ANDROID_VERSION_TOO_LOW;
                }
            } catch (IOException | KeyStoreException | CertificateException | NoSuchAlgorithmException e) {
                e.printStackTrace();
                ret = FILE_GEN_PRE_KEY_ERROR;
            }
        } else {
            ret = 0;
        }
        return ret;
    }


    /**
     * Writes the ciphertext length to outLen[0]; with NoPadding it equals inLen, e.g. 32 in gives
     * 32 out.
     */
    public static int preKeyEncrypt(byte[] in, int inLen, byte[] out, int[] outLen) {
        int ret;
        if (FILE_PRE_KEY_NOT_EXIST != isPreKeyExist()) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                // If the entry has gone by now, getEntry returns null and the next line throws
                // NullPointerException, which the catch does not cover.
                KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(FT_PRE_KEY_ALIAS, null);
                SecretKey key = secretKeyEntry.getSecretKey();
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.ENCRYPT_MODE, key);
                // Only the first inLen bytes of in are encrypted.
                byte[] retData = cipher.doFinal(in, 0, inLen);
                // out needs room for inLen bytes. A bounds exception here is not one of those
                // caught.
                System.arraycopy(retData, 0, out, 0, retData.length);
                outLen[0] = retData.length;
                ret = 0;
            } catch (UnrecoverableEntryException | KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
                e.printStackTrace();
                ret = FILE_PRE_KEY_ENCRYPT_ERROR;
            }
        } else {
            ret = FILE_PRE_KEY_NOT_EXIST;
        }
        return ret;
    }


    /**
     * Builds filesDir/softkey/file.Key without creating it, and returns FILE_PRE_KEY_UTIL_NOT_INIT
     * if setContext was never called.
     */
    public static int getKeyFilePath(byte[] pathData, int[] pathLen) {
        int ret = 0;
        if (mContext == null) {
            ret = FILE_PRE_KEY_UTIL_NOT_INIT;
        } else {
            String path = mContext.getFilesDir().getAbsolutePath();
            path += File.separator + "softkey" + File.separator + "file.Key";
            // Copies path.length() chars' worth of bytes, equal to the byte count only for ASCII
            // paths. No terminator is written, so callers must use pathLen.
            System.arraycopy(path.getBytes(), 0, pathData, 0, path.length());
            pathLen[0] = path.length();
        }
        return ret;
    }
}
