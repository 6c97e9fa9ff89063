/*
 * Reads hardware, OS and environment facts from android.os.Build, the telephony service, shell
 * commands and app preferences. getDeviceInfoJson puts a subset of them into one JSON string with
 * three sections. Root detection runs ls on two fixed su paths, and emulator detection reads
 * /proc/cpuinfo through cat. The only stored state is the per-install UUID, kept in private shared
 * preferences.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zenlevex.library.natives.FTNatives;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于获取硬件设备相关信息的工具类。
 *
 */
public class DeviceInfo {

    /**
     * Reported as versionInfo.SdkVersion by getDeviceInfoJson.
     */
    private static final String SDK_VERSION = "1.0.0.1";
    /**
     * Name of the preferences file and key that keep the install UUID between launches.
     */
    private static final String UUID_PREFS_NAME = "sp_uuid_name";
    private static final String UUID_PREFS_KEY = "sp_uuid_key";

    /**
     * 获取手机机型。
     * @return 手机机型
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * 获取设备名称。
     * @return 设备名称
     */
    public static String getDevice() {
        return Build.DEVICE;
    }

    /**
     * 获取序列号。
     * @return 序列号
     */
    public static String getSerialNumber() {
        // From API 26 Build.getSerial() is used in place of the static Build.SERIAL field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Build.getSerial();
        } else {
            return Build.SERIAL;
        }
    }

    /**
     * 获取硬件制造商。
     * @return 硬件制造商
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }


    /**
     * The annotation only silences lint; at runtime the platform still requires the phone-state
     * permission for both getImei and getDeviceId.
     */
    @SuppressLint("MissingPermission")
    public static String getImei(Context context) {
        String deviceId;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            deviceId = telephonyManager.getImei();
        } else {
            deviceId = telephonyManager.getDeviceId();
        }
        return deviceId;
    }

    /**
     * 获取设备指令级。
     * @return 设备指令级
     */
    public static String getCpuAbi() {
        // Joins every supported ABI with commas and then drops the final comma, so ["arm64-v8a",
        // "armeabi-v7a"] becomes "arm64-v8a,armeabi-v7a". Before API 21 only the single primary
        // ABI is returned.
        String deviceCpuAbi = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (int i = 0; i < Build.SUPPORTED_ABIS.length; i++) {
                deviceCpuAbi += Build.SUPPORTED_ABIS[i] + ",";
            }
            deviceCpuAbi = deviceCpuAbi.substring(0, deviceCpuAbi.length() - 1);
        } else {
            deviceCpuAbi = Build.CPU_ABI;
        }
        return deviceCpuAbi;
    }


    /**
     * 获取cPU核心数。
     * @return CPU核心数
     */
    public static String getCpuCoreCount() {

        // The processor count is returned as a decimal string, for example "8".
        return Runtime.getRuntime().availableProcessors() + "";
    }
  
    /**
     * 获取系统版本。
     * @return os版本
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取设备的androidID。
     * @return androidID
     */
    public static String getAndroidId(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    /**
     * 获取主板型号。
     * @return 主板型号
     */
    public static String getHardware() {
        return Build.HARDWARE;
    }

    /**
     * 判断设备是否ROOT。
     * @return true 表示设备已ROOT false 表示设备未ROOT
     */
    public static boolean isRooted() {

        // The device counts as rooted when either fixed su path exists and isSuBinary accepts its
        // permission string.
        boolean isRooted = false;
        String filePath1 = "/system/bin/su";
        String filePath2 = "/system/xbin/su";
        File file1 = new File(filePath1);
        File file2 = new File(filePath2);
        if ((file1.exists() && isSuBinary(filePath1)) || (file2.exists() && isSuBinary(filePath2))) {
            isRooted = true;
        }

        return isRooted;
    }

    /**
     * Runs "ls -l" on the path and reads the first output line. Index 3 of that line is the owner
     * execute column, so "-rwsr-xr-x" gives 's' (setuid) and "-rwxr-xr-x" gives 'x'. Either one
     * returns true. An IOException or a line shorter than 4 characters returns false, and the
     * process is destroyed in every case.
     */
    private static boolean isSuBinary(String filePath) {

        boolean isRooted = false;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("ls -l " + filePath);
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String str = in.readLine();
            if (str != null && str.length() >= 4) {
                char flag = str.charAt(3);
                if (flag == 's' || flag == 'x') {
                    isRooted = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return isRooted;
    }

    /**
     * 获取应用安装生成的UUID，用于标识应用安装ID。
     * @param context 上下文环境
     * @return 应用安装ID
     */
    public static String getOrCreateUuid(Context context) {

        // An empty default marks a missing entry, and an empty stored value is treated the same
        // way and replaced.
        SharedPreferences preferences = context.getSharedPreferences(UUID_PREFS_NAME, Context.MODE_PRIVATE);
        String ftUuid = preferences.getString(UUID_PREFS_KEY, "");
        if ("".equals(ftUuid)) {
            // A 36-character random UUID with its four hyphens removed leaves 32 hex characters.
            ftUuid = UUID.randomUUID().toString().trim().replace("-", "");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(UUID_PREFS_KEY, ftUuid);
            // commit() writes synchronously, so the value is stored before the method returns and
            // later calls read the same ID.
            editor.commit();
        }
        return ftUuid;
    }

    /**
     * 获取系统CPU中是否包含AMD或者intel关键字来简单判断当前是虚拟机还是手机
     * @return 是否为虚拟机
     */
    public static boolean isEmulatorCpu() {
        // readCpuInfo lowercases its output, so this substring test ignores letter case. An empty
        // result, which an IOException produces, gives false.
        String resultCpu = readCpuInfo();
        if (resultCpu.contains("intel") || resultCpu.contains("amd")) {
            return true;
        }
        return false;
    }

    public static String readCpuInfo() {

        // Stays empty if starting cat or reading its output throws an IOException.
        String result = "";
        try {
            String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
            ProcessBuilder cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            StringBuffer sb = new StringBuffer();
            String readLine = "";
            // The stream is decoded as UTF-8. The finally block destroys the process even if
            // reading fails.
            try (BufferedReader responseReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"))) {
                // Lines are joined with no separator, so a word at the end of one line runs into
                // the start of the next.
                while ((readLine = responseReader.readLine()) != null) {
                    sb.append(readLine);
                }
            } finally {
                process.destroy();
            }
            result = sb.toString().toLowerCase();
        } catch (IOException ex) {

        }
        return result;
    }

    public static String getDeviceInfoJson(Context context){
        // The four-character string "null" is returned if building the JSON throws.
        String deviceInfo = "null";
        try {
            JSONObject deviceJson = new JSONObject();

            deviceJson.put("SystemType", "Android");
            deviceJson.put("SystemVersion",getOsVersion());
            deviceJson.put("PhoneModels",getModel());
            deviceJson.put("SystemArchitecture", getCpuAbi());
            deviceJson.put("UUID", getOrCreateUuid(context));
            deviceJson.put("ProductName", getManufacturer());
            deviceJson.put("ChipManufacturer", getHardware());

            JSONObject securityJson = new JSONObject();
            // Boolean checks are written as "Y" or "N" strings, not as JSON booleans.
            securityJson.put("IsRoot", isRooted()?"Y":"N");
            securityJson.put("IsDebugging", FTNatives.isDebugging()?"Y":"N");
            securityJson.put("IsSimulator", isEmulatorCpu()?"Y":"N");

            JSONObject versionJson = new JSONObject();
            versionJson.put("SdkVersion", SDK_VERSION);
            versionJson.put("TaVersion", "");
            versionJson.put("AppletVersion", "");

            // Top-level layout: {"deviceInfo": {...}, "environmentInfo": {...}, "versionInfo":
            // {...}}.
            JSONObject returnJson = new JSONObject();
            returnJson.put("deviceInfo", deviceJson);
            returnJson.put("environmentInfo", securityJson);
            returnJson.put("versionInfo", versionJson);

            deviceInfo = returnJson.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }
}
