package stubs;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECNamedDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

/**
 * Stand-in code: the scheme that the libsoftwareKey.so stand-in (ShadowFTNatives), the OTP
 * library stand-in (ShadowOTPMobileAPI) and the cloud-shield gateway stand-in (StandInServer)
 * share, because the real native library and the real gateway cannot be had here.
 * <ul>
 * <li>The digital envelope: a random SM4 key and IV, sealed with SM2 (C1C3C2) under the
 * envelope key pair, then SM4/CBC/PKCS7 over the data; Base64 without line breaks.</li>
 * <li>The joint-signature check values, SM3 over the joined parts.</li>
 * <li>The check field of the offline OTP activation QR code.</li>
 * </ul>
 */
public final class SharedScheme {

    public static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");
    public static final ECDomainParameters SM2_DOMAIN = new ECNamedDomainParameters(GMObjectIdentifiers.sm2p256v1, SM2_CURVE);
    public static final SecureRandom RANDOM = new SecureRandom();

    /** The envelope key pair that both ends hold, derived from a fixed seed. */
    private static final ECPrivateKeyParameters ENVELOPE_PRIVATE = new ECPrivateKeyParameters(
            new BigInteger(1, sm3("cloud-shield envelope key".getBytes(StandardCharsets.UTF_8)))
                    .mod(SM2_CURVE.getN().subtract(BigInteger.ONE)).add(BigInteger.ONE), SM2_DOMAIN);
    private static final ECPublicKeyParameters ENVELOPE_PUBLIC = new ECPublicKeyParameters(
            SM2_CURVE.getG().multiply(ENVELOPE_PRIVATE.getD()).normalize(), SM2_DOMAIN);
    /** SM2 ciphertext of the 32-byte SM4 key and IV: 65 (C1) + 32 (C3) + 32 (C2). */
    private static final int SEALED_KEY_LENGTH = 129;

    private SharedScheme() {
    }

    public static String seal(byte[] plain) throws InvalidCipherTextException {
        byte[] keyAndIv = new byte[32];
        RANDOM.nextBytes(keyAndIv);
        SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
        sm2.init(true, new ParametersWithRandom(ENVELOPE_PUBLIC, RANDOM));
        byte[] sealedKey = sm2.processBlock(keyAndIv, 0, keyAndIv.length);
        byte[] body = sm4(true, keyAndIv, plain);
        byte[] out = Arrays.copyOf(sealedKey, sealedKey.length + body.length);
        System.arraycopy(body, 0, out, sealedKey.length, body.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public static byte[] open(String envelope) throws InvalidCipherTextException {
        byte[] in = Base64.getDecoder().decode(envelope.trim());
        if (in.length <= SEALED_KEY_LENGTH) {
            throw new InvalidCipherTextException("envelope too short");
        }
        SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
        sm2.init(false, ENVELOPE_PRIVATE);
        byte[] keyAndIv = sm2.processBlock(in, 0, SEALED_KEY_LENGTH);
        return sm4(false, keyAndIv, Arrays.copyOfRange(in, SEALED_KEY_LENGTH, in.length));
    }

    private static byte[] sm4(boolean encrypt, byte[] keyAndIv, byte[] data) throws InvalidCipherTextException {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()));
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(keyAndIv, 0, 16), keyAndIv, 16, 16));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int n = cipher.processBytes(data, 0, data.length, out, 0);
        n += cipher.doFinal(out, n);
        return Arrays.copyOf(out, n);
    }

    /** An SM2 public key as text: Base64 of its X.509 SubjectPublicKeyInfo. */
    public static String publicKeyText(ECPublicKeyParameters key) throws IOException {
        return Base64.getEncoder().encodeToString(SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(key).getEncoded());
    }

    public static ECPublicKeyParameters parsePublicKey(String text) throws IOException {
        return (ECPublicKeyParameters) PublicKeyFactory.createKey(SubjectPublicKeyInfo.getInstance(Base64.getDecoder().decode(text)));
    }

    /** Joint-signature check value: hex of SM3 over the parts joined with '|'. */
    public static String mix(String... parts) {
        return Hex.toHexString(sm3(String.join("|", parts).getBytes(StandardCharsets.UTF_8)));
    }

    /** Check field of the activation QR code, binding serial, activation code, AP and account. */
    public static String qrCheck(String sn, String ac, String ap, String appId) {
        return mix(sn, ac, ap, appId).substring(0, 8);
    }

    public static byte[] sm3(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    public static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Hex.toHexString(b);
    }

    public static String randomDigits(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }
}
