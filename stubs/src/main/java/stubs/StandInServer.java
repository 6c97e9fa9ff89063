/*
 * Routes every request path on one loopback HttpServer through handle, which finds or creates the
 * Session for the request's cookie (a missing cookie gets a fresh random one) and sends the body
 * to gateway, raSign or userServer; a Refusal becomes the answer's code and message, and any other
 * exception becomes code 9999 on the gateway or 500 elsewhere. The constructor makes the RSA key
 * behind pin/pubKey and an SM2 RA key with a self-signed certificate; raSign issues certificates
 * under that key, and verifyP7 accepts a PKCS#7 only when the signer's certificate was signed by
 * that RA. Calls must come in order: env/check links a cifNo to the session before account-based
 * steps, pin/fit or pin/validate must succeed before the joint steps, and joint/step2 needs the
 * rk_b from joint/step1 and clears it, so each joint/step1 allows one step2.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

/**
 * Stand-in for the three servers that the app calls and that cannot be had here: the cloud-shield
 * gateway ({@code /cloud_shield/cloud-shield-gateway/api/...}, code "0"), the RA ({@code /ra/sign},
 * code "200") and the user server ({@code /api/...}, code "200"). One program on 127.0.0.1; every
 * answer sets the session cookie. State is kept per session cookie and per account, in memory.
 * <p>
 * Gateway requests and answers carry the digital envelope of SharedScheme. PINs arrive as RSA
 * blocks under the pin/pubKey key. The gateway takes part in a joint signature only in a session
 * whose PIN was set or verified. The joint key is the client's key (the client holds the whole SM2
 * key); the joint steps answer with SharedScheme.mix values computed from the request.
 * <p>
 * Run: {@code main [port]}, port 18998 unless given.
 */
public class StandInServer {
    private static final String GATEWAY = "/cloud_shield/cloud-shield-gateway/api/";
    private static final String COOKIE = "SESSION";
    private static final Gson GSON = new Gson();
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static StandInServer running;

    private final HttpServer server;
    private final KeyPair pinKey;
    private final KeyPair raKey;
    private final X509CertificateHolder raCert;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();

    /** One session cookie's state. */
    private static final class Session {
        String sessionId = SharedScheme.randomHex(16);
        String cifNo;
        boolean pinOk;
        String randomKG;
        String rkb;
        String r;
        String userAccount;
        String token;
    }

    /** A cloud-shield account. */
    private static final class Account {
        String pin;
        boolean opened;
    }

    /** A user-server account. */
    private static final class User {
        String userName;
        String certSn;
        String otpSn;
    }

    /** A refusal: the code and message that the answer carries. */
    private static final class Refusal extends Exception {
        final String code;

        Refusal(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public StandInServer(int port) throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        pinKey = rsa.generateKeyPair();
        raKey = sm2KeyPair();
        X500Name raName = new X500Name("CN=Stand-in RA,O=FT");
        raCert = sign(new JcaX509v3CertificateBuilder(raName, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 3650L * 86400000L),
                raName, raKey.getPublic()));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18998;
        new StandInServer(port);
        System.out.println("stand-in server on http://127.0.0.1:" + port);
    }

    /** Starts the server once for this class loader, on the port of the given URL. */
    public static synchronized StandInServer startOnce(String url) throws Exception {
        if (running == null) {
            running = new StandInServer(java.net.URI.create(url).getPort());
        }
        return running;
    }

    /** The SMS code last sent to the phone, as an SMS gateway would deliver it. */
    public String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String cookie = cookieOf(exchange.getRequestHeaders().getFirst("Cookie"));
        Session session = sessions.computeIfAbsent(cookie, k -> new Session());
        Map<String, Object> answer = new LinkedHashMap<>();
        boolean gateway = path.startsWith(GATEWAY);
        try {
            Map<String, Object> data;
            if (gateway) {
                String envelope = jsonMap(body).get("encryValue");
                data = gateway(path.substring(GATEWAY.length()), jsonMap(new String(SharedScheme.open(envelope), StandardCharsets.UTF_8)), session);
                answer.put("code", "0");
                answer.put("msg", data.containsKey("msg") ? data.remove("msg") : "成功");
                answer.put("data", SharedScheme.seal(GSON.toJson(data).getBytes(StandardCharsets.UTF_8)));
            } else {
                data = path.equals("/ra/sign") ? raSign(jsonMap(body)) : userServer(path, jsonMap(body), session);
                answer.put("code", "200");
                answer.put("msg", "成功");
                answer.put("data", data);
            }
        } catch (Refusal e) {
            answer.put("code", e.code);
            answer.put("msg", e.getMessage());
        } catch (Exception e) {
            answer.put("code", gateway ? "9999" : "500");
            answer.put("msg", String.valueOf(e));
        }
        byte[] out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + cookie + "; Path=/");
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Map<String, Object> gateway(String api, Map<String, String> req, Session s) throws Exception {
        Map<String, Object> data = new LinkedHashMap<>();
        switch (api) {
            case "get/trustSavePath":
                data.put("teeSupport", "N");
                break;
            case "session/create":
                data.put("sessionId", s.sessionId);
                break;
            case "env/check":
                s.cifNo = required(req, "cifNo");
                accounts.computeIfAbsent(s.cifNo, k -> new Account());
                data.put("sessionId", s.sessionId);
                data.put("o", "FT");
                data.put("ou", "Personal Customer");
                break;
            case "cifNo/check":
                s.cifNo = required(req, "cifNo");
                if (!account(s).opened) {
                    throw new Refusal("1002", "账户未开通");
                }
                data.put("sessionId", s.sessionId);
                break;
            case "otp/bind": {
                String cifNo = required(req, "cifNo");
                String sn = SharedScheme.randomDigits(10);
                String password = SharedScheme.randomDigits(8);
                String ac = SharedScheme.randomHex(8);
                data.put("sessionId", s.sessionId);
                data.put("password", password);
                data.put("sn", sn);
                data.put("qrCode", "01;" + sn + ";" + ac + ";" + SharedScheme.qrCheck(sn, ac, password, cifNo));
                break;
            }
            case "pin/pubKey":
                data.put("pubKey", Base64.getEncoder().encodeToString(pinKey.getPublic().getEncoded()));
                break;
            case "pin/fit": {
                String pin = pin(req.get("pinDigest"));
                if (pin == null || !pin.equals(pin(req.get("confirmPinDigest")))) {
                    throw new Refusal("1003", "两次输入的密码不一致");
                }
                account(s).pin = pin;
                s.pinOk = true;
                break;
            }
            case "pin/validate":
                s.pinOk = false;
                if (account(s).pin == null || !account(s).pin.equals(pin(req.get("pinDigest")))) {
                    throw new Refusal("1004", "密码错误");
                }
                s.pinOk = true;
                break;
            case "pin/update": {
                Account account = account(s);
                String newPin = pin(req.get("newPinDigest"));
                if (account.pin == null || !account.pin.equals(pin(req.get("oldPinDigest")))) {
                    throw new Refusal("1004", "原密码错误");
                }
                if (newPin == null || !newPin.equals(pin(req.get("confirmPinDigest")))) {
                    throw new Refusal("1003", "两次输入的密码不一致");
                }
                account.pin = newPin;
                break;
            }
            case "gen/step1": {
                account(s);
                String pubKeyA = required(req, "pubKeyA");
                SharedScheme.parsePublicKey(pubKeyA);
                data.put("pubKey", Base64.getEncoder().encodeToString(sm2KeyPair().getPublic().getEncoded()));
                data.put("jointPubKey", pubKeyA);
                break;
            }
            case "joint/step1":
                requirePin(s);
                s.randomKG = required(req, "randomKG");
                s.rkb = SharedScheme.randomHex(32);
                String s1 = SharedScheme.mix(s.randomKG, required(req, "digest"));
                s.r = SharedScheme.mix(s.rkb, s1);
                data.put("s1", s1);
                data.put("r", s.r);
                data.put("rk_b", s.rkb);
                break;
            case "joint/step2": {
                requirePin(s);
                String clientS1 = required(req, "s1");
                String clientS2 = required(req, "s2");
                if (s.rkb == null || !clientS1.equals(SharedScheme.mix(s.randomKG, s.rkb))
                        || !clientS2.equals(SharedScheme.mix(clientS1, s.r))) {
                    throw new Refusal("1006", "联合签名数据错误");
                }
                s.rkb = null;
                data.put("s2", SharedScheme.mix(clientS1, clientS2));
                break;
            }
            case "verity/p7":
                data.put("msg", verifyP7(required(req, "p7Key")) ? "验签成功" : "验签失败");
                break;
            case "shield/open": {
                Account account = accounts.get(required(req, "cifNo"));
                if (account == null || account.pin == null) {
                    throw new Refusal("1002", "账户未开通");
                }
                required(req, "certSn");
                account.opened = true;
                break;
            }
            case "shield/delete":
                if (accounts.remove(required(req, "cifNo")) == null) {
                    throw new Refusal("1002", "账户未开通");
                }
                break;
            default:
                throw new Refusal("404", "未知接口 " + api);
        }
        return data;
    }

    private Map<String, Object> raSign(Map<String, String> req) throws Exception {
        PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(required(req, "req")));
        if (!p10.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(p10.getSubjectPublicKeyInfo()))) {
            throw new Refusal("500", "证书请求验签失败");
        }
        BigInteger serial = new BigInteger(64, SharedScheme.RANDOM);
        X509CertificateHolder cert = sign(new X509v3CertificateBuilder(raCert.getSubject(), serial, new Date(),
                new Date(System.currentTimeMillis() + 365L * 86400000L), p10.getSubject(), p10.getSubjectPublicKeyInfo()));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("signCert", Base64.getEncoder().encodeToString(cert.getEncoded()));
        data.put("certCn", IETFUtils.valueToString(p10.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue()));
        data.put("certSn", serial.toString(16).toUpperCase());
        return data;
    }

    private Map<String, Object> userServer(String path, Map<String, String> req, Session s) throws Refusal {
        Map<String, Object> data = new LinkedHashMap<>();
        switch (path) {
            case "/api/reg/createUser": {
                String account = required(req, "account");
                User user = new User();
                user.userName = req.get("userName");
                if (users.putIfAbsent(account, user) != null) {
                    throw new Refusal("500", "用户已存在");
                }
                data.put("account", account);
                break;
            }
            case "/api/accessCert/loginSoftCertToken":
                s.userAccount = required(req, "account");
                if (!users.containsKey(s.userAccount)) {
                    throw new Refusal("500", "用户不存在");
                }
                s.token = SharedScheme.randomHex(16);
                data.put("token", s.token);
                break;
            case "/api/userInfo/getLoginUserByToken": {
                if (s.token == null || !s.token.equals(req.get("token"))) {
                    throw new Refusal("401", "未登录");
                }
                User user = users.get(s.userAccount);
                data.put("account", s.userAccount);
                data.put("userName", user.userName);
                data.put("certSn", user.certSn);
                data.put("otpSn", user.otpSn);
                break;
            }
            case "/api/accessPhone/sendMsg": {
                String phone = required(req, "phone");
                String code = SharedScheme.randomDigits(6);
                smsCodes.put(phone, code);
                System.out.println("stand-in SMS to " + phone + ": " + code);
                break;
            }
            case "/api/accessPhone/checkMsg":
                if (!smsCodes.remove(required(req, "phone"), required(req, "msgCode"))) {
                    throw new Refusal("500", "验证码错误");
                }
                break;
            case "/api/reg/bindCert":
                users.computeIfAbsent(required(req, "account"), k -> new User()).certSn = required(req, "sn");
                break;
            case "/api/otp/bind":
                users.computeIfAbsent(required(req, "account"), k -> new User()).otpSn = required(req, "sn");
                break;
            case "/api/reg/deleteUser":
                if (users.remove(required(req, "account")) == null) {
                    throw new Refusal("500", "用户不存在");
                }
                break;
            default:
                throw new Refusal("404", "未知接口 " + path);
        }
        return data;
    }

    private boolean verifyP7(String p7) throws Exception {
        CMSSignedData signed = new CMSSignedData(Base64.getMimeDecoder().decode(p7));
        for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
            for (Object match : signed.getCertificates().getMatches(signer.getSID())) {
                X509CertificateHolder cert = (X509CertificateHolder) match;
                if (cert.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(raCert))
                        && signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert))) {
                    return true;
                }
            }
        }
        return false;
    }

    private X509CertificateHolder sign(X509v3CertificateBuilder builder) throws Exception {
        ContentSigner signer = new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(raKey.getPrivate());
        return builder.build(signer);
    }

    private static KeyPair sm2KeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }

    /** The PIN digits in an RSA block made by the secure keyboard, or null. */
    private String pin(String block) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, pinKey.getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(block)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private Account account(Session s) throws Refusal {
        Account account = s.cifNo == null ? null : accounts.get(s.cifNo);
        if (account == null) {
            throw new Refusal("1001", "会话未关联账户");
        }
        return account;
    }

    private static void requirePin(Session s) throws Refusal {
        if (!s.pinOk) {
            throw new Refusal("1005", "密码未校验");
        }
    }

    private static String required(Map<String, String> req, String key) throws Refusal {
        String value = req.get(key);
        if (value == null || value.isEmpty()) {
            throw new Refusal("400", "缺少参数 " + key);
        }
        return value;
    }

    private static Map<String, String> jsonMap(String json) {
        Map<String, String> map = GSON.fromJson(json, new TypeToken<Map<String, String>>() { }.getType());
        return map != null ? map : new LinkedHashMap<>();
    }

    private static String cookieOf(String header) {
        if (header != null) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && COOKIE.equals(pair[0])) {
                    return pair[1];
                }
            }
        }
        return SharedScheme.randomHex(16);
    }
}
