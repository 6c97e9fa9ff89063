/*
 * Copies a jar bundled in the app's assets into private storage, loads it with a DexClassLoader,
 * and reflectively calls a static getInstance(Context) on an implementation class to obtain an
 * ISoftwareKey. getIFT calls loadJarFromAssets first, then builds the class loader with the app's
 * own loader as parent; parent-first delegation lets the ISoftwareKey type match the app's, so the
 * cast succeeds. The instance is cached in a static field, and later calls return it without
 * touching the file.
 */
package com.zenlevex.loader;

import android.content.Context;
import android.content.res.AssetManager;

import com.zenlevex.library.ISoftwareKey;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class FTBankLoader {

    /**
     * Null until the first successful getIFT call, then shared by every later caller.
     */
    private static ISoftwareKey mIFT;

    /**
     * 获取软件盾 SDK接口实例
     */
    public static ISoftwareKey getIFT(Context context) throws Exception {
        if (mIFT != null) {
            return mIFT;
        }

        String fileName = "ftSoftwareKey.jar";
        String jarPath = loadJarFromAssets(context, fileName);

        File file = new File(jarPath);

        if (file.exists()) {
            // App-private directory where the DexClassLoader writes its optimized output.
            String optimizedDir = context.getDir("odex_dir",
                    Context.MODE_PRIVATE).getAbsolutePath();

            ClassLoader parent = context.getClassLoader();

            DexClassLoader dexLoader = new DexClassLoader(jarPath, optimizedDir,
                    null, parent);

            Class<?> classFTKey = dexLoader
                    .loadClass("com.zenlevex.library.FTSoftwareKeyImpl");

            Method method = classFTKey.getDeclaredMethod("getInstance",
                    Context.class);
            // Needed when getInstance is not public; the receiver passed to invoke is null because
            // the method is static.
            method.setAccessible(true);
            mIFT = (ISoftwareKey) method.invoke(null, context);
            return mIFT;
        }

        throw new NullPointerException("The driver file is not exist!");
    }

    /**
     * 将assets目录下的软件盾jar包释放到本地
     *  @param filename  jar file name
     * @return String  the srcPath of jar file
     */
    public static String loadJarFromAssets(Context context, String filename)
            throws Exception {
        // The target is files/offstore-resource/<filename>, and the copy overwrites any earlier
        // file on each call.
        String path = context.getFilesDir().getAbsolutePath();
        File jar = new File(path + File.separator + "offstore-resource");

        if (!jar.exists()) {
            jar.mkdirs();
        }

        String srcPath = jar.getPath() + File.separator + filename;

        AssetManager manager = context.getAssets();
        try (InputStream ais = manager.open(filename);
             OutputStream os = new FileOutputStream(srcPath)) {
            byte[] buffer = new byte[ais.available()];

            int length = 0;

            while ((length = ais.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
            os.flush();
        }

        return srcPath;
    }

}
