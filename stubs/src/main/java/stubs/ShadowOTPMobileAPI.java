package stubs;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for libFTOTPMobileApi and libFTOTPMobileAlg, the maker's OTP libraries behind
 * OTPMobileAPI, which cannot be had here: a Robolectric shadow of the static initializer (which
 * loads them) and of the natives that the app calls. genTOTP is a time-based OTP in the manner of
 * RFC 6238 (HMAC-SHA1 keyed with sn and ap, 60-second step, 6 digits); resolveOfflineQRCode reads
 * the activation QR code that the gateway stand-in makes for otp/bind.
 */
@Implements(className = "com.zenlevex.otp.mobile.api.OTPMobileAPI")
public class ShadowOTPMobileAPI {
    private static final String OTP_STRING = "com.zenlevex.otp.mobile.api.OTPMString";
    private static final String VERSION = "1.0.0";
    private static final int ERROR_PARAM = 1;
    private static final int ERROR_QR_CODE = 2;
    /** QR code with its ';' removed: version "01", 10-digit serial, 16-hex activation code, 8-hex check. */
    private static final int QR_LENGTH = 2 + 10 + 16 + 8;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static String getVersion() {
        return "OTP Mobile SDK V" + VERSION;
    }

    @Implementation
    protected static int genTOTP(String sn, String ap, int currentTime, @ClassName(OTP_STRING) Object totp) {
        if (sn == null || sn.isEmpty() || ap == null || ap.isEmpty()) {
            return ERROR_PARAM;
        }
        long counter = Integer.toUnsignedLong(currentTime) / 60;
        byte[] message = new byte[8];
        for (int i = 7; i >= 0; i--, counter >>>= 8) {
            message[i] = (byte) counter;
        }
        HMac hmac = new HMac(new SHA1Digest());
        hmac.init(new KeyParameter((sn + ap).getBytes(StandardCharsets.UTF_8)));
        hmac.update(message, 0, message.length);
        byte[] hash = new byte[hmac.getMacSize()];
        hmac.doFinal(hash, 0);
        int offset = hash[hash.length - 1] & 0x0F;
        int binary = ((hash[offset] & 0x7F) << 24) | ((hash[offset + 1] & 0xFF) << 16)
                | ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);
        setValue(totp, String.format("%06d", binary % 1000000));
        return 0;
    }

    @Implementation
    protected static int resolveOfflineQRCode(String qrCodeData, String ap, String appID,
                                              @ClassName(OTP_STRING) Object ac, @ClassName(OTP_STRING) Object sn) {
        if (qrCodeData == null || qrCodeData.length() != QR_LENGTH || !qrCodeData.startsWith("01")) {
            return ERROR_QR_CODE;
        }
        String serial = qrCodeData.substring(2, 12);
        String code = qrCodeData.substring(12, 28);
        if (!qrCodeData.substring(28).equals(SharedScheme.qrCheck(serial, code, ap, appID))) {
            return ERROR_QR_CODE;
        }
        setValue(ac, code);
        setValue(sn, serial);
        return 0;
    }

    private static void setValue(Object out, String value) {
        try {
            out.getClass().getField("value").set(out, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
