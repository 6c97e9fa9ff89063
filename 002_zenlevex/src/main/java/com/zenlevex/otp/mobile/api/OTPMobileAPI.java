package com.zenlevex.otp.mobile.api;

/**
 * JNI bindings. Int results are 0 on success, and outputs arrive through the value field of the
 * OTPMString or OTPMInt arguments.
 */
public class OTPMobileAPI {
	private static boolean soLoaded = false;

	static {
		if (!soLoaded) {
			System.loadLibrary("FTOTPMobileApi");
			System.loadLibrary("FTOTPMobileAlg");

			soLoaded = true;
		}
	}

	/*
	 * 判断是否需要AP
	 */
	public static native int needAP(String sn, OTPMInt attr);

	/**
	 * 生成TOTP
	 *
	 * @param sn
	 *            用于生成令牌的序列号
	 * @param ap
	 *            AP值
	 * @param currentTime
	 *            时间值
	 * @param totp
	 *            生成的TOTP
	 * @return 返回 0代表成功，否则失败
	 */
	public static native int genTOTP(String sn, String ap, int currentTime, OTPMString totp);

	/**
	 * 生成HOTP
	 *
	 * @param sn
	 *            用于生成令牌的序列号
	 * @param ap
	 *            AP值
	 * @param countValue
	 *            用于生成HOTP的计数器值
	 * @param hotp
	 *            生成的HOTP
	 * @return 返回 0代表成功，否则失败
	 */
	public static native int genHOTP(String sn, String ap, int countValue,OTPMString hotp);

	/**
	 * 生成CROTP
	 *
	 * @param sn
	 *            用于生成令牌的序列号
	 * @param ap
	 *            AP值
	 * @param countValue
	 *            计数器值
	 * @param challenge
	 *            交易数据
	 * @param crOTP
	 *            生成的CROTP
	 * @return 返回 0代表成功，否则失败
	 */
	public static native int genCROTP(String sn, String ap, int countValue,String challenge, OTPMString crOTP);

	/**
	 * 获取版本号
	 *
	 * @return 返回版本号
	 */
	public static native String getVersion();

	/**
	 * 获取令牌的相关属性
	 *
	 * @param sn
	 *            用于生成令牌的序列号
	 * @param ap
	 *            AP值
	 * @param attrType
	 *            需要获取的属性的Tag值
	 * @param attrValue
	 *            需要获取的属性值
	 * @return 返回 0代表成功，否则失败
	 */
	public static native int getTokenAttr(String sn, String ap, int attrType,OTPMInt attrValue);

	/**
	 * 生成签名OTP
	 *
	 * @param sn
	 *            用于生成令牌的序列号
	 * @param ap
	 *            AP值
	 * @param currentTime
	 *            时间值
	 * @param data
	 *            需要签名的数据
	 * @param signOTP
	 *            生成的签名OTP
	 * @return 返回 0代表成功，否则失败
	 */
	public static native int genSignOTP(String sn, String ap, int currentTime,String data, OTPMString signOTP);

	/**
	 * 解析离线二维码数据
	 *
	 * @param qrCodeData
	 *            二维码数据
	 * @param ap
	 *            AP值
	 * @param appID
	 *            请求方
	 * @param ac
	 *            激活码
	 * @param sn
	 *            序列号
	 */
	public static native int resolveOfflineQRCode(String qrCodeData, String ap,String appID, OTPMString ac, OTPMString sn);

	/**
	 * 解析在线数据
	 *
	 * @param authData
	 *            在线返回的数据
	 * @param ap
	 *            AP值
	 * @param appID
	 *            请求方
	 * @param ac
	 *            激活码
	 * @param sn
	 *            序列号
	 */
	public static native int resolveOnlineData(String authData, String ap, String appID, OTPMString ac, OTPMString sn);

	/**
	 * 校验激活码
	 *
	 * @param sn
	 *            序列号
	 * @param ac
	 *            激活码
	 * @param otp
	 *            OTP
	 * @param formData
	 *            form数据
	 */
	public static native int verifyAC(String sn, String ac, String otp,String formData);

	/**
	 * 获取在线OTP校验URL
	 * @param sn 序列号
	 * @param ac  激活码
	 * @param baseURL 用于校验OTP的基本URL
	 * @param url 返回的校验url
	 */
	public static native int getOnlineURL(String sn, String ac, String baseURL,OTPMString url);

}
