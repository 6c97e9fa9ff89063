package stubs;

import android.content.Context;

import com.zenlevex.library.ISoftwareKey.CodeException;
import com.zenlevex.library.bean.FT_INIT_PARAM;
import com.zenlevex.library.natives.FTNatives;
import com.zenlevex.library.prekey.PreKeyUtil;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

/**
 * Stand-in for libsoftwareKey.so, the maker's native library behind FTNatives, which cannot be
 * had here: a Robolectric shadow of every FTNatives native that the SDK calls, doing the work with
 * BouncyCastle. Argument order follows the SDK's calls.
 * <p>
 * The account's SM2 key and certificate are kept encrypted (AES/GCM) in the directory that
 * ModInitialize gets. The file key is PreKeyUtil.preKeyEncrypt of the random seed kept at
 * PreKeyUtil.getKeyFilePath, so the pre-key in the AndroidKeyStore guards the files. This stand-in
 * holds the whole SM2 key; the joint steps check the gateway's values (SharedScheme.mix) so that
 * no signature comes without the gateway's part.
 */
@Implements(FTNatives.class)
public class ShadowFTNatives {
    private static final String KEY_FILE = "sm2.key";
    private static final String CERT_FILE = "sign.cer";
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private static File accountDir;
    private static String clientRandom;
    private static String signData;
    private static String clientS1;
    private static String clientS2;

    /** A native call's failure, carrying its error code. */
    private static final class NativeError extends Exception {
        final int code;

        NativeError(int code) {
            this.code = code;
        }
    }

    /** Loading the library registers the key store stand-in, then the SDK's own loading runs. */
    @Implementation
    protected static void loadLibrary(Context context) {
        AndroidKeyStoreProvider.register();
        Shadow.directlyOn(FTNatives.class, "loadLibrary", ReflectionHelpers.ClassParameter.from(Context.class, context));
    }

    @Implementation
    protected static boolean isDebugging() {
        return ManagementFactory.getRuntimeMXBean().getInputArguments().toString().contains("jdwp");
    }

    @Implementation
    protected static synchronized int ModInitialize(FT_INIT_PARAM initParam) {
        byte[] dir = initParam.getCacheDir();
        if (dir == null) {
            return CodeException.FT_FILE_DIR_ERROR;
        }
        File file = new File(new String(dir, StandardCharsets.UTF_8));
        if (!file.isDirectory() && !file.mkdirs()) {
            return CodeException.FT_FILE_DIR_ERROR;
        }
        accountDir = file;
        clientRandom = null;
        return 0;
    }

    @Implementation
    protected static synchronized int ModFinalize() {
        accountDir = null;
        clientRandom = null;
        return 0;
    }

    @Implementation
    protected static synchronized int FT_SM2JointGenKeyPairStep1(byte[] out, int[] outLen) {
        try {
            ECKeyPairGenerator generator = new ECKeyPairGenerator();
            generator.init(new ECKeyGenerationParameters(SharedScheme.SM2_DOMAIN, SharedScheme.RANDOM));
            AsymmetricCipherKeyPair pair = generator.generateKeyPair();
            writeSecret(KEY_FILE, ((ECPrivateKeyParameters) pair.getPrivate()).getD().toByteArray());
            return put(SharedScheme.publicKeyText((ECPublicKeyParameters) pair.getPublic()).getBytes(StandardCharsets.US_ASCII), out, outLen);
        } catch (NativeError e) {
            return fail(e.code, outLen);
        } catch (IOException e) {
            return fail(CodeException.FT_BASE64_ENCODE_ERR, outLen);
        }
    }

    @Implementation
    protected static synchronized int FT_SM2JointGenKeyPairStep2(byte[] dn, byte[] otherPubKey, byte[] otherJointPubKey, byte[] out, int[] outLen) {
        try {
            ECPrivateKeyParameters key = readKey();
            ECPublicKeyParameters jointKey;
            try {
                SharedScheme.parsePublicKey(text(otherPubKey));
                jointKey = SharedScheme.parsePublicKey(text(otherJointPubKey));
            } catch (RuntimeException | IOException e) {
                return fail(CodeException.FT_JOINT_GEN_KEYPAIR_ERR, outLen);
            }
            if (!jointKey.getQ().equals(publicOf(key).getQ())) {
                return fail(CodeException.FT_JOINT_KEYPAIR_NOT_MATCH, outLen);
            }
            // DN: "C=<name>|SM2|SM3|2"; the name becomes the request's CN
            String subject = new String(dn, StandardCharsets.UTF_8);
            int bar = subject.indexOf('|');
            if (!subject.startsWith("C=") || bar <= 2) {
                return fail(CodeException.FT_DN_PARSE_ERR, outLen);
            }
            CertificationRequestInfo info = new CertificationRequestInfo(
                    new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, subject.substring(2, bar)).build(),
                    SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(jointKey), new DERSet());
            return put(base64(info.getEncoded(ASN1Encoding.DER)), out, outLen);
        } catch (NativeError e) {
            return fail(e.code, outLen);
        } catch (IOException e) {
            return fail(CodeException.FT_PKCS10_GET_INFO_FAILED, outLen);
        }
    }

    @Implementation
    protected static synchronized int FT_SM2JointSignStep1(byte[] out, int[] outLen) {
        if (accountDir == null) {
            return fail(CodeException.FT_NOT_INITIALIZED, outLen);
        }
        clientRandom = SharedScheme.randomHex(32);
        return put(clientRandom.getBytes(StandardCharsets.US_ASCII), out, outLen);
    }

    @Implementation
    protected static synchronized int FT_SM2JointSignStep2(byte[] data, byte[] otherRandomKG, byte[] otherS1, byte[] otherR,
                                                           byte[] s1, int[] s1Len, byte[] s2, int[] s2Len) {
        String rk = text(otherRandomKG);
        String gatewayS1 = text(otherS1);
        String gatewayR = text(otherR);
        if (clientRandom == null || !gatewayS1.equals(SharedScheme.mix(clientRandom, text(data)))
                || !gatewayR.equals(SharedScheme.mix(rk, gatewayS1))) {
            s2Len[0] = 0;
            return fail(CodeException.FT_JOINT_SIGN_ERR, s1Len);
        }
        signData = text(data);
        clientS1 = SharedScheme.mix(clientRandom, rk);
        clientS2 = SharedScheme.mix(clientS1, gatewayR);
        int ret = put(clientS1.getBytes(StandardCharsets.US_ASCII), s1, s1Len);
        return ret != 0 ? ret : put(clientS2.getBytes(StandardCharsets.US_ASCII), s2, s2Len);
    }

    @Implementation
    protected static synchronized int FT_SM2JointSignStep3(byte[] otherS2, byte[] signature, int[] signatureLen) {
        try {
            if (clientS1 == null || !text(otherS2).equals(SharedScheme.mix(clientS1, clientS2))) {
                return fail(CodeException.FT_JOINT_SIGN_ERR, signatureLen);
            }
            clientS1 = null;
            byte[] message = decode(signData);
            SM2Signer signer = new SM2Signer();
            signer.init(true, new ParametersWithRandom(readKey(), SharedScheme.RANDOM));
            signer.update(message, 0, message.length);
            return put(base64(signer.generateSignature()), signature, signatureLen);
        } catch (NativeError e) {
            return fail(e.code, signatureLen);
        } catch (org.bouncycastle.crypto.CryptoException e) {
            return fail(CodeException.FT_ALG_ERR, signatureLen);
        }
    }

    @Implementation
    protected static synchronized int FT_GetSM2PKCS10RequestData(byte[] info, byte[] signature, byte[] out, int[] outLen) {
        try {
            CertificationRequest request = new CertificationRequest(CertificationRequestInfo.getInstance(decode(text(info))),
                    new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3), new DERBitString(decode(text(signature))));
            PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(request);
            if (!p10.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(p10.getSubjectPublicKeyInfo()))) {
                return fail(CodeException.FT_PKCS10_REQUEST_FAILED, outLen);
            }
            return put(base64(p10.getEncoded()), out, outLen);
        } catch (NativeError e) {
            return fail(e.code, outLen);
        } catch (Exception e) {
            return fail(CodeException.FT_PKCS10_GET_INFO_FAILED, outLen);
        }
    }

    @Implementation
    protected static synchronized int FT_WriteCert(String[] data) {
        try {
            if (data == null || data.length == 0 || data[0] == null || data[0].isEmpty()) {
                return CodeException.FT_CERTVALUE_ERR;
            }
            byte[] cert = decode(data[0]);
            new X509CertificateHolder(cert);
            writeSecret(CERT_FILE, cert);
            return 0;
        } catch (NativeError e) {
            return e.code;
        } catch (IOException e) {
            return CodeException.FT_CERTVALUE_ERR;
        }
    }

    @Implementation
    protected static synchronized int FT_BuildPackCert2P7(byte[] mode, byte[] data, byte[] signature, byte[] out, int[] outLen) {
        try {
            X509CertificateHolder cert = new X509CertificateHolder(readSecret(CERT_FILE));
            final byte[] sig = decode(text(signature));
            // The signature was made over the content itself (no signed attributes).
            ContentSigner signer = new ContentSigner() {
                @Override
                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    return new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
                }

                @Override
                public OutputStream getOutputStream() {
                    return OutputStream.nullOutputStream();
                }

                @Override
                public byte[] getSignature() {
                    return sig;
                }
            };
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
                    .setDirectSignature(true).build(signer, cert));
            generator.addCertificate(cert);
            byte[] p7 = generator.generate(new CMSProcessableByteArray(decode(text(data))), true).getEncoded();
            return put(base64(p7), out, outLen);
        } catch (NativeError e) {
            return fail(e.code, outLen);
        } catch (Exception e) {
            return fail(CodeException.FT_P7_FAILED, outLen);
        }
    }

    @Implementation
    protected static synchronized int FT_Unregister() {
        if (accountDir == null) {
            return CodeException.FT_NOT_INITIALIZED;
        }
        boolean deleted = true;
        for (String name : new String[]{KEY_FILE, CERT_FILE}) {
            File file = new File(accountDir, name);
            deleted &= !file.exists() || file.delete();
        }
        return deleted ? 0 : CodeException.FTR_FILE_DELETE_ERROR;
    }

    @Implementation
    protected static int encEnvelopePacked(byte[] in, int[] inLen, byte[] out, int[] outLen) {
        try {
            return put(SharedScheme.seal(Arrays.copyOf(in, inLen[0])).getBytes(StandardCharsets.US_ASCII), out, outLen);
        } catch (Exception e) {
            return fail(CodeException.FT_ALG_ERR, outLen);
        }
    }

    @Implementation
    protected static int decEnvelopePacked(byte[] in, int[] inLen, byte[] out, int[] outLen) {
        try {
            return put(SharedScheme.open(new String(in, 0, inLen[0], StandardCharsets.US_ASCII)), out, outLen);
        } catch (IllegalArgumentException e) {
            return fail(CodeException.FT_BASE64_DECODE_ERR, outLen);
        } catch (Exception e) {
            return fail(CodeException.FT_ALG_ERR, outLen);
        }
    }

    @Implementation
    protected static int writeFile(byte[] data, int len, byte[] path) {
        try {
            File file = new File(text(path));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), Arrays.copyOf(data, len));
            return 0;
        } catch (IOException | RuntimeException e) {
            return CodeException.FTR_FILE_WRITE_ERROR;
        }
    }

    @Implementation
    protected static int readFile(byte[] data, int[] len, byte[] path) {
        File file = new File(text(path));
        if (!file.isFile()) {
            return fail(CodeException.FT_FILE_NOT_EXIST, len);
        }
        try {
            byte[] content = Files.readAllBytes(file.toPath());
            return put(Arrays.copyOf(content, Math.min(content.length, len[0])), data, len);
        } catch (IOException e) {
            return fail(CodeException.FTR_FILE_READ_ERROR, len);
        }
    }

    /** The file key: PreKeyUtil.preKeyEncrypt of the seed kept at PreKeyUtil.getKeyFilePath. */
    private static byte[] fileKey() throws NativeError {
        byte[] pathData = new byte[1024];
        int[] pathLen = new int[1];
        check(PreKeyUtil.getKeyFilePath(pathData, pathLen));
        File seedFile = new File(new String(pathData, 0, pathLen[0], StandardCharsets.UTF_8));
        try {
            if (!seedFile.isFile()) {
                byte[] seed = new byte[32];
                SharedScheme.RANDOM.nextBytes(seed);
                seedFile.getParentFile().mkdirs();
                Files.write(seedFile.toPath(), seed);
            }
            byte[] seed = Files.readAllBytes(seedFile.toPath());
            check(PreKeyUtil.generatePreKey());
            byte[] key = new byte[seed.length];
            int[] keyLen = new int[1];
            check(PreKeyUtil.preKeyEncrypt(seed, seed.length, key, keyLen));
            return Arrays.copyOf(key, keyLen[0]);
        } catch (IOException e) {
            throw new NativeError(CodeException.FT_FILE_JAVA_VM_ERROR);
        }
    }

    private static void writeSecret(String name, byte[] plain) throws NativeError {
        if (accountDir == null) {
            throw new NativeError(CodeException.FT_NOT_INITIALIZED);
        }
        byte[] nonce = new byte[12];
        SharedScheme.RANDOM.nextBytes(nonce);
        byte[] body = gcm(true, fileKey(), nonce, plain);
        byte[] content = Arrays.copyOf(nonce, nonce.length + body.length);
        System.arraycopy(body, 0, content, nonce.length, body.length);
        try {
            Files.write(new File(accountDir, name).toPath(), content);
        } catch (IOException e) {
            throw new NativeError(CodeException.FTR_FILE_WRITE_ERROR);
        }
    }

    private static byte[] readSecret(String name) throws NativeError {
        if (accountDir == null) {
            throw new NativeError(CodeException.FT_NOT_INITIALIZED);
        }
        File file = new File(accountDir, name);
        if (!file.isFile()) {
            throw new NativeError(CodeException.FT_FILE_NOT_EXIST);
        }
        try {
            byte[] content = Files.readAllBytes(file.toPath());
            return gcm(false, fileKey(), Arrays.copyOf(content, 12), Arrays.copyOfRange(content, 12, content.length));
        } catch (IOException e) {
            throw new NativeError(CodeException.FTR_FILE_READ_ERROR);
        }
    }

    private static byte[] gcm(boolean encrypt, byte[] key, byte[] nonce, byte[] data) throws NativeError {
        try {
            GCMModeCipher cipher = GCMBlockCipher.newInstance(AESEngine.newInstance());
            cipher.init(encrypt, new AEADParameters(new KeyParameter(key), 128, nonce));
            byte[] out = new byte[cipher.getOutputSize(data.length)];
            int n = cipher.processBytes(data, 0, data.length, out, 0);
            n += cipher.doFinal(out, n);
            return Arrays.copyOf(out, n);
        } catch (org.bouncycastle.crypto.InvalidCipherTextException | RuntimeException e) {
            throw new NativeError(CodeException.FT_FILE_HASH_ERROR);
        }
    }

    private static ECPrivateKeyParameters readKey() throws NativeError {
        return new ECPrivateKeyParameters(new BigInteger(1, readSecret(KEY_FILE)), SharedScheme.SM2_DOMAIN);
    }

    private static ECPublicKeyParameters publicOf(ECPrivateKeyParameters key) {
        return new ECPublicKeyParameters(SharedScheme.SM2_CURVE.getG().multiply(key.getD()).normalize(), SharedScheme.SM2_DOMAIN);
    }

    private static void check(int ret) throws NativeError {
        if (ret != 0) {
            throw new NativeError(ret);
        }
    }

    private static byte[] decode(String base64) throws NativeError {
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new NativeError(CodeException.FT_BASE64_DECODE_ERR);
        }
    }

    private static String text(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] base64(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    /** Copies the result out; the caller's length is the capacity going in. */
    private static int put(byte[] value, byte[] out, int[] outLen) {
        if (value.length > out.length || value.length > outLen[0]) {
            return fail(CodeException.FT_BUFFER_TOO_SMALL, outLen);
        }
        System.arraycopy(value, 0, out, 0, value.length);
        outLen[0] = value.length;
        return 0;
    }

    private static int fail(int code, int[] outLen) {
        outLen[0] = 0;
        return code;
    }
}
