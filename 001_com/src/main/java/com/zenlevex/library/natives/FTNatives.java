/*
 * Loads the native softKey library and declares its JNI entry points: envelope encryption, file
 * I/O, joint SM2 key generation and signing, PKCS#7 and PKCS#10 building, and module setup through
 * ModInitialize and ModFinalize. Most calls return an int status and pass output through
 * caller-supplied arrays.
 */
package com.zenlevex.library.natives;

import app.device.lib.LibLoader;

import android.content.Context;

import com.zenlevex.library.bean.FT_INIT_PARAM;

import java.io.File;

public class FTNatives {
    private static final boolean DEBUG_FLAG = false;

    public static native boolean isDebugging();

    /**
     * System.load needs the file at ftlib/libsoftwareKey.so, so extraction must place it there.
     * Only Exceptions are caught and printed. System.load reports failure with
     * UnsatisfiedLinkError, an Error, which propagates to the caller.
     */
    public static void loadLibrary(Context context) {
        try {
            File mFileDir = context.getDir("ftlib", Context.MODE_PRIVATE);
            String path = mFileDir.getAbsolutePath();
            LibLoader.extractNativeLib(context, "libsoftwareKey.so");
            System.load(path + File.separator + "libsoftwareKey.so");
        } catch (Exception e) {
            System.out.println("libraries file could not found!");
        }
    }


    /**
     * Lengths travel in int[] because Java passes ints by value, so this is how the native side
     * can write a length back.
     */
    public static native int encEnvelopePacked(byte[] in, int[] inLen, byte[] out, int[] outLen);

    public static native int decEnvelopePacked(byte[] in, int[] inLen, byte[] out, int[] outLen);

    public static native int writeFile(byte[] data, int len, byte[] path);

    public static native int delDir(byte[] path);

    public static native int delFile(byte[] path);

    public static native int readFile(byte[] data, int[] len, byte[] path);

    public static native int FT_SM2JointGenKeyPairStep1(byte[] pubKey, int[] pubKeyLen);

    public static native int FT_SM2JointGenKeyPairStep2(byte[] dn, byte[] otherPubKey, byte[] otherJointPubKey, byte[] p10Info, int[] p10InfoLen);

    public static native int FT_SM2JointSignStep1(byte[] randomData, int[] iLen);

    public static native int FT_SM2JointSignStep2(byte[] signData, byte[] otherRandomKG, byte[] otherS1, byte[] otherR, byte[] s1, int[] s1Len, byte[] s2, int[] s2Len);

    public static native int FT_SM2JointSignStep3(byte[] otherS2, byte[] signature, int[] signatureLen);

    public static native int ModInitialize(FT_INIT_PARAM initParam);

    public static native int FT_Unregister();

    public static native int FT_WriteCert(String[] data);

    public static native int FT_BuildPackCert2P7(byte[] dn, byte[] signData, byte[] signature, byte[] out, int[] outLen);

    public static native int FT_GetSM2PKCS10RequestData(byte[] pkcs10Info, byte[] signature, byte[] out, int[] outLen);

    public static native int ModFinalize();
}
