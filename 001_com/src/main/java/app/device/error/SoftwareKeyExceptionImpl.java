/*
 * Carries a numeric error code, a message and a PIN retry count through the interface's exception
 * type. The retry count stays 0 until setPinRetryTimes is called.
 */
package app.device.error;

import com.zenlevex.library.ISoftwareKey;

/**
 * 虚拟令牌异常实现类。
 * 
 */
public class SoftwareKeyExceptionImpl extends ISoftwareKey.SoftwareKeyException {

	private static final long serialVersionUID = 1L;

	private int errorCode;
	private String errorMsg;
	private int pinRetryTimes;

	public SoftwareKeyExceptionImpl(int errorCode, String errorMsg) {
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	@Override
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * The message comes from this field, because the constructor passes nothing to the superclass.
	 */
	@Override
	public String getMessage() {
		return errorMsg;
	}

	public void setPinRetryTimes(int pinRetryTimes) {
		this.pinRetryTimes = pinRetryTimes;
	}

	/**
	 * The subcode and the PIN retry count share one field.
	 */
	@Override
	public int getErrorSubcode() {
		return pinRetryTimes;
	}

	@Override
	public int getPinRetryTimes() {
		return pinRetryTimes;
	}

	/**
	 * Returns the same value as getErrorCode.
	 */
	@Override
	public int getErrorCode2() {
		return errorCode;
	}
}
