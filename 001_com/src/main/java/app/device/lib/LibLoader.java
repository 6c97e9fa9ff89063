/*
 * Copies native libraries and data files that are bundled as Java classpath resources into private
 * app directories, and opens such resources as streams. extractNativeLib takes its resource folder
 * from getAbiFolder and writes into the ftlib directory. extractResource writes into the ft_res
 * directory, the same path getResDir returns. The singleton keeps the context from the first
 * getInstance call; every other method is static.
 */
package app.device.lib;

import android.content.Context;
import android.util.Log;

import com.zenlevex.library.natives.FTNatives;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 提取Native库及资源。
 *
 */
public class LibLoader {

	public static LibLoader INSTANCE = null;

	private Context appContext;
	private static InputStream resStream = null;

	private LibLoader(Context context) {
		this.appContext = context;
	}

	/**
	 * Only the first call creates the instance. Later calls return it and ignore their context
	 * argument.
	 */
	public static LibLoader getInstance(Context context) {
		LibLoader mInstance = INSTANCE;
		if(mInstance == null) {

			mInstance = new LibLoader(context);
			INSTANCE = mInstance;
		}

		return mInstance;
	}


	public static void extractNativeLib(Context context, String resName) throws Exception {
		// The directory is created if missing.
		File libs = context.getDir("ftlib", Context.MODE_PRIVATE);
		String libPath = libs.getAbsolutePath();
		File storeFile = new File(libPath + File.separator + resName);
		// createNewFile does nothing if the file exists; the FileOutputStream below then truncates
		// it before the copy.
		storeFile.createNewFile();
		// A name without a leading slash resolves inside FTNatives' package, e.g. "arm64-v8a/" +
		// resName. Both streams are closed on every path.
		try (FileOutputStream fos = new FileOutputStream(storeFile);
			 InputStream instream = FTNatives.class.getResourceAsStream(LibLoader.getAbiFolder() + File.separator + resName)) {
			if (instream == null) {
				throw new Exception("so file may not be found!");
			}
			// Copies in 1 MiB (1024 * 1024 byte) chunks, writing only the len bytes each read
			// returns, until read returns -1.
			byte[] arrayOfByte = new byte[1048576];

			while (true) {
				int len = instream.read(arrayOfByte);
				if (len == -1) {
					fos.flush();
					return;
				}

				fos.write(arrayOfByte, 0, len);
			}
		}
	}

	public static void extractResource(Context context, String resName) throws Exception {
		File libs = context.getDir("ft_res", Context.MODE_PRIVATE);
		String libPath = libs.getAbsolutePath();
		File storeFile = new File(libPath + File.separator + resName);
		storeFile.createNewFile();
		try (FileOutputStream fos = new FileOutputStream(storeFile);
			 InputStream instream = LibLoader.class.getResourceAsStream(resName)) {
			if (instream == null) {
				throw new Exception("res file may not be found!");
			}
			byte[] arrayOfByte = new byte[1048576];

			while (true) {
				int len = instream.read(arrayOfByte);
				if (len == -1) {
					fos.flush();
					return;
				}

				fos.write(arrayOfByte, 0, len);
			}
		}
	}

	/**
	 * Prefers arm64-v8a, then armeabi-v7a, wherever each appears in the supported list. Any other
	 * list, for example ["x86_64", "x86"], still gives "armeabi-v7a". Before API 21 the raw
	 * Build.CPU_ABI is returned.
	 */
	public static String getAbiFolder() {
		String abi = "";
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			String[] abi_type = android.os.Build.SUPPORTED_ABIS;
			boolean findArm64v8a = false;
			boolean findArmeabiv7a = false;
			for (String str : abi_type) {
				Log.e("LibPlugin", "str : " + str);
				if(str.equalsIgnoreCase("arm64-v8a")) {
					findArm64v8a = true;
				}
				else if(str.equalsIgnoreCase("armeabi-v7a")) {
					findArmeabiv7a = true;
				}
			}
			if(findArm64v8a) {
				Log.e("LibPlugin", "CPU ABI : arm64-v8a");
				abi = "arm64-v8a";
			}
			else if(findArmeabiv7a) {
				Log.e("LibPlugin", "CPU ABI : armeabi-v7a");
				abi = "armeabi-v7a";
			}
			else {
				Log.e("LibPlugin", "CPU ABI : default");
				abi = "armeabi-v7a";
			}
		}
		else {
			abi = android.os.Build.CPU_ABI;
		}
		return abi;
	}

	/**
	 * Each call overwrites the shared static resStream. Closing the returned stream is the
	 * caller's job.
	 */
	public static InputStream openResourceStream(String resName) throws NullPointerException {

		resStream = LibLoader.class.getResourceAsStream(resName);

		if (resStream == null)
			throw new NullPointerException("Res file may not found!");

		return resStream;
	}

	/**
	 * Does the same lookup as openResourceStream; the context is not used.
	 */
	public static InputStream openResource(Context context, String resName) throws NullPointerException {

		resStream = LibLoader.class.getResourceAsStream(resName);

		if (resStream == null)
			throw new NullPointerException("Res file may not found!");

		return resStream;
	}

	public static String getResDir(Context context) {
		File libs = context.getDir("ft_res", Context.MODE_PRIVATE);
		// The trailing separator lets callers append a file name directly.
		return libs.getAbsolutePath() + File.separator;
	}
}
