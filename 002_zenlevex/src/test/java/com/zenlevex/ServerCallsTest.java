/*
 * Covers server calls, OTP and certificate building that no screen triggers, each against the
 * StandInServer. setUp reloads the SDK, gathers device info and opens a session; the OTP test
 * later reads JointUtils.UUID and OpenShield.sessionId. Callback-style calls are bridged to
 * CompletableFuture and awaited for at most ten seconds, so a lost callback fails with a timeout
 * instead of hanging.
 */
package com.zenlevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.Base64;

import com.zenlevex.cloudUtils.CertUtils;
import com.zenlevex.cloudUtils.HttpCallBack;
import com.zenlevex.cloudUtils.HttpUtils;
import com.zenlevex.cloudUtils.JSONUtils;
import com.zenlevex.cloudUtils.JointUtils;
import com.zenlevex.cloudUtils.LocalCert;
import com.zenlevex.cloudUtils.OpenShield;
import com.zenlevex.cloudUtils.SharePrefrenceUtils;
import com.zenlevex.key.ApiManager;
import com.zenlevex.key.callback.CallBack;
import com.zenlevex.manager.OTPManager;
import com.zenlevex.otp.mobile.api.OTPMString;
import com.zenlevex.otp.mobile.api.OTPMobileAPI;

import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import stubs.StandInServer;

/**
 * OTP, the certificate chain and the server calls that no screen makes, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.server();
        TestSupport.freshSdk(app);
        JointUtils.getDeviceInfo(app);
        JointUtils.createSession("open");
    }

    @Test
    public void gatewayCallsThatNoScreenMakes() throws Exception {
        SharePrefrenceUtils.spSaveData(app, "cifNo", "6222101");
        List<Integer> messages = new ArrayList<>();
        // Collects each handler message code; the wait below ends once code 4 has been seen.
        OpenShield.getOpenShield().checkEnvironment(app, msg -> messages.add(msg.what));
        TestSupport.waitUntil("CHECK_ENVIRONMENT", () -> messages.contains(4));
        // The environment check leaves the pref cert_O set to FT.
        assertEquals("FT", SharePrefrenceUtils.spGetData(app, "cert_O"));
        assertEquals("0", JSONUtils.parseData(JointUtils.closeCloudShield("6222101"), "code"));

        byte[] point = new byte[64];
        Arrays.fill(point, (byte) 7);
        // makeCert takes a base64 raw 64-byte point and returns a base64 certificate; here the
        // point is 64 bytes of 7.
        X509CertificateHolder cert = new X509CertificateHolder(Base64.decode(LocalCert.makeCert(Base64.encodeToString(point, Base64.NO_WRAP)), Base64.NO_WRAP));
        byte[] key = cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        // The encoded EC public key starts with one point-format byte, so bytes 1 to 64 must be
        // the input point.
        assertArrayEquals(point, Arrays.copyOfRange(key, 1, key.length));

        assertNotNull(HttpUtils.getHttpsClient(app));
        // Repeated calls must return the same cached client.
        assertSame(HttpUtils.getHttpsClient(app), HttpUtils.getHttpsClient(app));

        // 异步请求只回调服务器的应答
        String url = System.getProperty("userserver.host") + "/api/accessPhone/sendMsg";
        CompletableFuture<String> answered = new CompletableFuture<>();
        HttpUtils.sendPostRequset(url, new HashMap<>(), new HttpCallBack() {
            // Success passes the request URL back, so the test checks that the reply belongs to
            // this request.
            public void onSuccessCallBack(String actionUrl, String result) {
                answered.complete(actionUrl);
            }

            public void onFailedCallBack(IOException e) {
                // A failure completes exceptionally, and get() below then throws
                // ExecutionException.
                answered.completeExceptionally(e);
            }
        });
        assertEquals(url, answered.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void userServerCallsThatNoScreenMakes() throws Exception {
        ApiManager api = ApiManager.getInstance();
        HashMap<String, String> user = params("account", "13800000001", "userName", "李四");
        assertEquals("200", code(call(api::createUser, user)));
        // The token sits under data.token of the login reply.
        String token = JSONUtils.parseData(JSONUtils.parseData(call(api::login, user), "data"), "token");
        String info = call(api::getUserInfo, params("token", token));
        assertEquals("李四", JSONUtils.parseData(info, "data", "userName"));

        assertEquals("200", code(call(api::sendMsg, params("phone", "13800000001"))));
        String smsCode = server.smsCode("13800000001");
        // A code with an extra leading x is wrong and must be answered 500; the exact code then
        // passes with 200.
        assertEquals("500", code(call(api::checkMsg, params("phone", "13800000001", "msgCode", "x" + smsCode))));
        assertEquals("200", code(call(api::checkMsg, params("phone", "13800000001", "msgCode", smsCode))));
        assertEquals("200", code(call(api::unsubscribe, user)));
    }

    @Test
    public void otpActivationThenOneTimePasswords() throws Exception {
        SharePrefrenceUtils.spSaveData(app, "otpCifNo", "6222102");
        // Before activation no OTP can be made, so validateOTP returns the failure text instead of
        // digits.
        assertEquals("生成OTP失败", OTPManager.getInstance().validateOTP(app));
        try {
            // An empty customer number is refused, surfacing the gateway's 400 as the exception
            // message.
            OTPManager.getInstance().activeOTP(app, "", JointUtils.UUID, OpenShield.sessionId);
            fail("the gateway refused the activation");
        } catch (Exception e) {
            assertEquals("400", e.getMessage());
        }

        String answer = OTPManager.getInstance().activeOTP(app, "6222102", JointUtils.UUID, OpenShield.sessionId);
        assertEquals("0", JSONUtils.parseData(answer, "code"));
        // Activation stores serial, AP and AC under keys prefixed by the customer number, checked
        // here as 10 digits, 8 digits and 16 hex characters.
        String sn = OTPManager.getData(app, "6222102SP_KEY_OTP_SN");
        String ap = OTPManager.getData(app, "6222102SP_KEY_OTP_AP");
        assertTrue(sn.matches("\\d{10}"));
        assertTrue(ap.matches("\\d{8}"));
        assertTrue(OTPManager.getData(app, "6222102SP_KEY_OTP_AC").matches("[0-9a-f]{16}"));
        assertTrue(OTPManager.getInstance().validateOTP(app).matches("\\d{6}"));
        // The AP value must never appear in any captured log line.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(ap)));

        // 另一账户激活后，第一个账户的口令仍由它自己的序列号和 AP 生成
        SharePrefrenceUtils.spSaveData(app, "otpCifNo", "6222103");
        OTPManager.getInstance().activeOTP(app, "6222103", JointUtils.UUID, OpenShield.sessionId);
        SharePrefrenceUtils.spSaveData(app, "otpCifNo", "6222102");
        OTPMString own = new OTPMString();
        String shown;
        long step;
        // Repeats if a minute boundary falls between the two computations: reading step at 59.9 s
        // and finishing at 60.1 s gives different steps, so both values are made again within one
        // 60-second step.
        do {
            step = System.currentTimeMillis() / 60000;
            OTPMobileAPI.genTOTP(sn, ap, (int) (System.currentTimeMillis() / 1000), own);
            shown = OTPManager.getInstance().validateOTP(app);
        } while (step != System.currentTimeMillis() / 60000);
        assertEquals(own.value, shown);
    }

    @Test
    public void certificateChainEndsInExceptionWhenTheRaRefuses() throws Exception {
        CompletableFuture<Integer> outcome = new CompletableFuture<>();
        CertUtils.certUtils().makeCert(app, msg -> outcome.complete(msg.what), "bm90IGEgcmVxdWVzdA==");
        // For this request the chain must end with message code -1.
        assertEquals(-1, (int) outcome.get(10, TimeUnit.SECONDS));
    }

    /**
     * Adapts an ApiManager callback method to a blocking call: onSuccess returns the result,
     * onFailure rethrows wrapped, and no answer within ten seconds throws TimeoutException.
     */
    private static String call(BiConsumer<HashMap<String, String>, CallBack> method, HashMap<String, String> params) throws Exception {
        CompletableFuture<String> answer = new CompletableFuture<>();
        method.accept(params, new CallBack() {
            public void onSuccess(String result) {
                answer.complete(result);
            }

            public void onFailure(Exception e) {
                answer.completeExceptionally(e);
            }
        });
        return answer.get(10, TimeUnit.SECONDS);
    }

    private static String code(String answer) {
        return JSONUtils.parseData(answer, "code");
    }

    private static HashMap<String, String> params(String... pairs) {
        HashMap<String, String> map = new HashMap<>();
        // Takes arguments as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException,
        // and a repeated key keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }
}
