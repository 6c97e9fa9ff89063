/*
 * Holds fixed configuration values: a library package name, a debug key string and an enabled flag
 * that is always true.
 */
package app.device;

/**
 * 配置常量。
 * 
 */
public final class AppConfig {

	/**
	 * 库的包名。
	 */
	public final static String LIBRARY_PACKAGE = "com.zenlevex.library";

	/**
	 * 调试标识。
	 */
	public final static String DEBUG_KEY = "debug";

	/**
	 * Boolean.parseBoolean returns true only for "true" in any letter case, so this is always
	 * true.
	 */
	public final static boolean ENABLED = Boolean.parseBoolean("true");

}
