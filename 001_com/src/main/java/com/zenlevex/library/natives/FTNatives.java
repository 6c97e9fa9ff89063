package com.zenlevex.library.natives;

import app.device.lib.LibLoader;

import android.content.Context;

import com.zenlevex.library.bean.FT_INIT_PARAM;

import java.io.File;

/**
 * Native methods bind by JNI name. Renaming this class, its package or a method breaks them unless
 * the library registers them itself.
 */
public class FTNatives {
    private static final boolean DEBUG_FLAG = false;

    public static native boolean isDebugging();

    public static void loadLibrary(Context context) {
        try {
            File mFileDir = context.getDir("ftlib", Context.MODE_PRIVATE);
            String path = mFileDir.getAbsolutePath();
            // System.load needs an absolute path, so the library must already sit in the private
            // ftlib directory at this point. An Exception here is only printed.
            LibLoader.extractNativeLib(context, "libsoftwareKey.so");
            System.load(path + File.separator + "libsoftwareKey.so");
        } catch (Exception e) {
            System.out.println("libraries file could not found!");
        }
    }


    /**
     * The single-element int arrays let native code hand a length back to the caller.
     */
    public static native int encEnvelopePacked(byte[] in, int[] inLen, byte[] out, int[] outLen);

    public static native int decEnvelopePacked(byte[] in, int[] inLen, byte[] out, int[] outLen);

    public static native int writeFile(byte[] path, int len, byte[] certData);

    public static native int delDir(byte[] path);

    public static native int delFile(byte[] path);

    public static native int readFile(byte[] path, int[] len, byte[] data);

    public static native int FT_SM2JointGenKeyPairStep1(byte[] randomData, int[] iLen);

    public static native int FT_SM2JointGenKeyPairStep2(byte[] A, byte[] B, byte[] data, byte[] randomData, int[] iLen);

    public static native int FT_SM2JointSignStep1(byte[] randomData, int[] iLen);

    public static native int FT_SM2JointSignStep2(byte[] clientRandom, byte[] pin, byte[] cert, byte[] clientData, byte[] userRandomPin, int[] iLen1, byte[] signature, int[] iLen2);

    public static native int FT_SM2JointSignStep3(byte[] out, byte[] data, int[] dataLen);

    public static native int ModInitialize(FT_INIT_PARAM initParam);

    public static native int FT_Unregister();

    public static native int FT_WriteCert(String[] data);

    public static native int FT_BuildPackCert2P7(byte[] data, byte[] signCert, byte[] pkcs7Data, byte[] out, int[] iLen);

    public static native int FT_GetSM2PKCS10RequestData(byte[] serialNum, byte[] randomData, byte[] out, int[] outLen);

    public static native int ModFinalize();
}
