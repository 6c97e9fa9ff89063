/*
 * Exercises the SDK's ISoftwareKey as the app does, with a freshly loaded instance per test. Key
 * calls need FTSetAccountInfo first; the joint key pair runs step 1 then step 2, and a joint
 * signature runs steps 1, 2 and 3 with the gateway's share computed locally by SharedScheme.mix.
 * FTGetPKCS10 combines the step-2 request info with such a signature, and BouncyCastle then builds
 * a CA certificate from that request which FTWriteCert stores for later FTGetPKCS7 calls until
 * FTUnregister. The last test drives both PreKeyUtil copies against AndroidKeyStore and checks
 * each error branch.
 */
package com.zenlevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.zenlevex.library.ISoftwareKey;
import com.zenlevex.loader.FTBankLoader;

import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;

import stubs.SharedScheme;

/**
 * The SDK's jobs, called through FTBankLoader.getIFT as the app calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
    /**
     * One provider instance, passed explicitly to every JCA builder here rather than being
     * registered globally.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private Context context;
    private ISoftwareKey key;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        key = TestSupport.freshSdk(context);
    }

    @Test
    public void deviceInfoJson() throws Exception {
        JSONObject info = new JSONObject(key.FTGetDeviceInfo(context));
        assertEquals("Android", info.getJSONObject("deviceInfo").getString("SystemType"));
        // The UUID field is expected to be exactly 32 characters long.
        assertEquals(32, info.getJSONObject("deviceInfo").getString("UUID").length());
        assertEquals("N", info.getJSONObject("environmentInfo").getString("IsDebugging"));
        assertEquals("1.0.0.1", info.getJSONObject("versionInfo").getString("SdkVersion"));
    }

    @Test
    public void keyCallsNeedAnAccountAndLogTheError() throws Exception {
        key.FTSetSession("s-1");
        key.FTSetDataPath("/data/path");
        assertEquals("s-1", key.FTGetSession());
        assertEquals("/data/path", key.FTGetDataPath());
        // With no account set, step 1 throws code 0x10000004 and the same failure is kept as the
        // last error log text.
        assertErrorCode(0x10000004, () -> key.FTJointGenKeyPairStep1("C=u|SM2|SM3|2"));
        assertEquals("FTJointGenKeyPairStep1 errorCode : 0x10000004, account info null.", key.FTGetLastErrorLog());
        assertErrorCode(0x10000004, () -> key.FTJointSignStep1(ISoftwareKey.SM2, ISoftwareKey.SM3));

        // Setting the account creates a directory of that name under the files directory; step 1
        // then succeeds, shown by it not throwing.
        key.FTSetAccountInfo("u1");
        assertTrue(new File(context.getFilesDir(), "u1").isDirectory());
        key.FTJointGenKeyPairStep1("C=u|SM2|SM3|2");
    }

    @Test
    public void jointKeyPairCarriesTheNameAndRefusesAnotherKey() throws Exception {
        key.FTSetAccountInfo("u2");
        // The name after C= becomes the request's CN, and the step-1 public key, base64-encoded,
        // must equal the request's SubjectPublicKeyInfo.
        String pubKey = key.FTJointGenKeyPairStep1("C=Alice123|SM2|SM3|2");
        CertificationRequestInfo info = CertificationRequestInfo.getInstance(
                Base64.getDecoder().decode(key.FTJointGenKeyPairStep2(serverKey(), pubKey)));
        assertEquals(new X500Name("CN=Alice123"), info.getSubject());
        assertEquals(pubKey, Base64.getEncoder().encodeToString(info.getSubjectPublicKeyInfo().getEncoded()));

        // Handing step 2 a key other than the one step 1 returned must be refused with 0x1000000E.
        assertErrorCode(0x1000000E, () -> key.FTJointGenKeyPairStep2(serverKey(), serverKey()));
    }

    @Test
    public void jointSignatureMakesAVerifyingPkcs10() throws Exception {
        key.FTSetAccountInfo("u3");
        String info = newKeyPair("Bob");
        String signature = jointSign(info);
        PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(
                Base64.getDecoder().decode(key.FTGetPKCS10(info, signature)));
        // The PKCS#10 must verify against its own embedded public key, proving the joint signature
        // matches the step-1 key.
        assertTrue(p10.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(p10.getSubjectPublicKeyInfo())));

        // 网关的值不对，不出签名
        String random = key.FTJointSignStep1(ISoftwareKey.SM2, ISoftwareKey.SM3);
        // Here s1 is computed correctly but r is the literal "r" instead of mix("rk", s1) as in
        // jointSign, so step 2 must refuse with 0x1000000F.
        assertErrorCode(0x1000000F, () -> key.FTJointSignStep2(info, "rk", SharedScheme.mix(random, info), "r"));
    }

    @Test
    public void pkcs7CarriesTheWrittenCertificateUntilUnregister() throws Exception {
        key.FTSetAccountInfo("u4");
        String info = newKeyPair("Carol");
        PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(
                Base64.getDecoder().decode(key.FTGetPKCS10(info, jointSign(info))));
        KeyPair ca = sm2KeyPair();
        // A certificate from a throwaway SM2 CA: serial 10, valid for 86400000 ms (one day), with
        // subject and public key taken from the PKCS#10.
        X509CertificateHolder cert = new X509v3CertificateBuilder(new X500Name("CN=CA"), BigInteger.TEN, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), p10.getSubject(), p10.getSubjectPublicKeyInfo())
                .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(ca.getPrivate()));
        // Stores the certificate in the SDK; FTGetPKCS7 is expected to embed it.
        key.FTWriteCert(Base64.getEncoder().encodeToString(cert.getEncoded()));

        String data = Base64.getEncoder().encodeToString("{\"account\":\"u4\"}".getBytes());
        // The data is base64 of a JSON text; the signed content inside the PKCS#7 must be the
        // decoded bytes, not the base64 string.
        CMSSignedData p7 = new CMSSignedData(Base64.getDecoder().decode(key.FTGetPKCS7("T=S", data, jointSign(data))));
        SignerInformation signer = p7.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert)));
        // The certificate the PKCS#7 carries for this signer must be the one written above.
        assertEquals(cert, p7.getCertificates().getMatches(signer.getSID()).iterator().next());
        assertArrayEquals("{\"account\":\"u4\"}".getBytes(), (byte[]) p7.getSignedContent().getContent());

        key.FTUnregister("u4");
        // After unregistering u4 the stored state is gone, so even the PKCS#7 call fails, here
        // with 0x20000001.
        assertErrorCode(0x20000001, () -> key.FTGetPKCS7("T=S", data, "c2ln"));
    }

    @Test
    public void envelopeOpensToWhatWasSealed() throws Exception {
        String plain = "{\"cifNo\":\"6222\",\"sessionId\":\"abc\"}";
        String sealed = key.FTEncEnvelope(plain);
        // The sealed form uses only the base64 alphabet, so it can travel as plain text.
        assertTrue(sealed.matches("[A-Za-z0-9+/=]+"));
        assertEquals(plain, key.FTDecEnvelope(sealed));
        String chinese = "你好，云盾用户张三";
        // Multi-byte Chinese text must survive the round trip unchanged.
        assertEquals(chinese, key.FTDecEnvelope(key.FTEncEnvelope(chinese)));
    }

    @Test
    public void preKeyBranchesInBothCopies() throws Exception {
        // AndroidKeyStore is loaded with no parameter, as that keystore requires.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        byte[] out = new byte[32];
        int[] outLen = new int[1];

        // Deleting the shared alias gives each copy a start with no key; the library copy reports
        // 0x2000000x codes and the keyboard copy 0x1000000x codes.
        keyStore.deleteEntry("FT#Pre$Key");
        assertEquals(0x20000003, com.zenlevex.library.prekey.PreKeyUtil.isPreKeyExist());
        assertEquals(0, com.zenlevex.library.prekey.PreKeyUtil.generatePreKey());
        // A 32-byte input encrypts to 32 bytes, while a 20-byte input is refused.
        assertEquals(0, com.zenlevex.library.prekey.PreKeyUtil.preKeyEncrypt(new byte[32], 32, out, outLen));
        assertEquals(32, outLen[0]);
        assertEquals(0x20000008, com.zenlevex.library.prekey.PreKeyUtil.preKeyEncrypt(new byte[20], 20, out, outLen));
        // With its context cleared, the library copy cannot build the key file path.
        TestSupport.setStatic(com.zenlevex.library.prekey.PreKeyUtil.class, "mContext", null);
        assertEquals(0x20000009, com.zenlevex.library.prekey.PreKeyUtil.getKeyFilePath(new byte[256], outLen));

        keyStore.deleteEntry("FT#Pre$Key");
        assertEquals(0x10000003, com.zenlevex.keyboardlib.widget.PreKeyUtil.isPreKeyExist());
        // Before setContext is called on this copy, getKeyFilePath fails the same way.
        assertEquals(0x10000009, com.zenlevex.keyboardlib.widget.PreKeyUtil.getKeyFilePath(new byte[256], outLen));
        assertEquals(0, com.zenlevex.keyboardlib.widget.PreKeyUtil.generatePreKey());
        assertEquals(0, com.zenlevex.keyboardlib.widget.PreKeyUtil.preKeyEncrypt(new byte[32], 32, out, outLen));
        assertEquals(0x10000008, com.zenlevex.keyboardlib.widget.PreKeyUtil.preKeyEncrypt(new byte[20], 20, out, outLen));
        com.zenlevex.keyboardlib.widget.PreKeyUtil.setContext(context);
        byte[] path = new byte[256];
        assertEquals(0, com.zenlevex.keyboardlib.widget.PreKeyUtil.getKeyFilePath(path, outLen));
        // The path is written into the caller's buffer with its length in outLen, and equals
        // filesDir/softkey/file.Key.
        assertEquals(new File(context.getFilesDir(), "softkey/file.Key").getPath(), new String(path, 0, outLen[0]));
    }

    /** Steps 1 and 2 of the joint key pair; returns the PKCS#10 to-be-signed info. */
    private String newKeyPair(String name) throws Exception {
        String pubKey = key.FTJointGenKeyPairStep1("C=" + name + "|SM2|SM3|2");
        return key.FTJointGenKeyPairStep2(serverKey(), pubKey);
    }

    /** The three joint-signature steps, with the gateway's part computed as the gateway does. */
    private String jointSign(String data) throws Exception {
        String random = key.FTJointSignStep1(ISoftwareKey.SM2, ISoftwareKey.SM3);
        // The gateway's first share: mix of the step-1 random and the data; r is then mix of the
        // gateway key "rk" and s1.
        String s1 = SharedScheme.mix(random, data);
        String r = SharedScheme.mix("rk", s1);
        JSONObject s1s2 = new JSONObject(key.FTJointSignStep2(data, "rk", s1, r));
        // Step 2 answers JSON with S1 and S2; step 3 takes their mix and returns the final
        // signature.
        return key.FTJointSignStep3(SharedScheme.mix(s1s2.getString("S1"), s1s2.getString("S2")));
    }

    private static String serverKey() throws Exception {
        // A new key pair on every call, so two calls give different keys, which the refusal test
        // relies on.
        return Base64.getEncoder().encodeToString(sm2KeyPair().getPublic().getEncoded());
    }

    private static KeyPair sm2KeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        // An EC key on the sm2p256v1 curve, generated by the BouncyCastle provider.
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }

    private static void assertErrorCode(int code, TestSupport.Call call) {
        try {
            call.run();
            // fail throws AssertionError, an Error rather than an Exception, so it passes the
            // catch; any other exception type fails with ClassCastException.
            fail("expected error 0x" + Integer.toHexString(code));
        } catch (Exception e) {
            assertEquals(code, ((ISoftwareKey.CodeException) e).getErrorCode());
        }
    }
}
