/*
 * Keeps the OkHttp clients for this package. A lazily built plain client serves both request
 * methods. Two lazily built TLS clients trust, respectively, the platform's default CAs or a
 * single CA certificate read from a stream. The asynchronous post hands 200-status bodies to an
 * HttpCallBack on an OkHttp background thread. The blocking post returns the body, and with
 * newSession true it stores the session cookie in mSessionId for later calls. TLS setup runs
 * httpsHelper first, which fills the static trust-manager and socket-factory fields that
 * initHttpsClient then passes to the builder.
 */
package com.zenlevex.cloudUtils;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtils {
    /**
     * Holds "name=value" from the first Set-Cookie of a post made with newSession true. Later posts
     * with newSession false send it as the cookie header.
     */
    public static String mSessionId;
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Each client is built at most once under the class lock; volatile lets threads that skip the
     * lock see the fully built instance.
     */
    private static volatile OkHttpClient httpClient;
    private static volatile OkHttpClient httpsClient;
    private static volatile OkHttpClient verifyCaHttpsClient;
    /**
     * Filled by httpsHelper and read by initHttpsClient right after. The VerifyCa pair serves the
     * single-CA client, and the other pair serves the default-trust client.
     */
    private static SSLSocketFactory sslSocketFactory = null;
    private static X509TrustManager trustManager = null;
    private static SSLSocketFactory sslSocketFactoryVerifyCa = null;
    private static X509TrustManager trustManagerVerifyCa = null;

    /**
     * Enqueues the call and returns at once; results arrive later on OkHttp's dispatcher thread.
     */
    public static void sendPostRequset(final String actionUrl, Map<String, String> params, final HttpCallBack callBack) {

        try {
            Request request = new Request.Builder().url(actionUrl).build();
            // Uses the plain client, so an https URL is checked against OkHttp's default platform
            // trust, not against the custom clients below.
            getHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callBack.onFailedCallBack(e);
                    Log.e("HttpUtils:", "call onFailure()");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // Read before the status check. For any status other than 200 the method
                        // returns, and neither callback method is called.
                        String result = response.body().string();
                        if (response.code() != 200)
                            return;

                        Log.e("HttpUtils:", "call onResponse()");
                        Log.e("HttpUtils:", "response:" + result);
                        callBack.onSuccessCallBack(actionUrl, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures while building or enqueuing, such as a URL that OkHttp's url()
            // rejects with IllegalArgumentException.
            e.printStackTrace();
        }
    }

    public static void sendGetRequset(String url, final HttpCallBack httpCallBack) {
    }

    /**
     * Blocks until the response arrives, so it cannot run on Android's main thread, where the
     * platform throws NetworkOnMainThreadException.
     */
    public static String sendPostRequset(String actionUrl, String data, Boolean newSession) throws Exception {
        if (newSession) {
            RequestBody requestBody = RequestBody.create(data, MEDIA_TYPE_JSON);
            Request request = new Request.Builder().url(actionUrl).post(requestBody).build();
            // try-with-resources closes the response after the body string has been read.
            try (Response response = getHttpClient().newCall(request).execute()) {
                // Throws if the response has no Set-Cookie header, because get(0) is called on an
                // empty list.
                String cook = response.headers().values("Set-Cookie").get(0);
                // Keeps the text before the first ';', so "SID=ab12; Path=/" becomes "SID=ab12".
                // If there is no ';', indexOf gives -1 and substring throws.
                mSessionId = cook.substring(0, cook.indexOf(";"));
                // Both branches return the body, so the caller gets the body the same way for
                // every status code.
                if (response.code() == 200) {
                    return response.body().string();
                } else {
                    return response.body().string();
                }
            }
        } else {
            RequestBody requestBody = RequestBody.create(data, MEDIA_TYPE_JSON);
            // Needs an earlier newSession true call. While mSessionId is still null, OkHttp rejects
            // the header value and throws.
            Request request = new Request.Builder().url(actionUrl).addHeader("cookie", mSessionId).post(requestBody).build();
            Response response = getHttpClient().newCall(request).execute();
            if (response.code() == 200) {
                return response.body().string();
            } else {
                return response.body().string();
            }
        }

    }

    /**
     * Plain client with no custom TLS settings. It has 10 s connect, read and write timeouts and a
     * pool that keeps up to 100 idle connections for 5 minutes.
     */
    public static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            synchronized (HttpUtils.class) {
                if (httpClient == null) {
                    httpClient = new OkHttpClient().newBuilder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(10, TimeUnit.SECONDS)
                            .writeTimeout(10, TimeUnit.SECONDS)
                            .connectionPool(new ConnectionPool(100, 5L, TimeUnit.MINUTES))
                            .build();
                }
            }
        }
        return httpClient;
    }

    /**
     * 使用系统默认的证书校验
     */
    public static OkHttpClient getHttpsClient(Context context) {
        if (httpsClient == null) {
            synchronized (HttpUtils.class) {
                if (httpsClient == null) {
                    // The first call builds the client through initHttpsClient(false, ...), and
                    // later calls return the cached instance.
                    initHttpsClient(false, null, null);
                }
            }
        }
        return httpsClient;
    }

    /**
     * 传入CA证书输入流和别名，校验证书才通信
     */
    private static OkHttpClient getHttpsClient(InputStream is, String alias) throws Exception {
        if (verifyCaHttpsClient == null) {
            synchronized (HttpUtils.class) {
                if (verifyCaHttpsClient == null) {
                    // This null check applies only while no client exists. Once built, later calls
                    // return the cached client and ignore is and alias. The stream is read here
                    // but not closed.
                    if (is == null || alias == null) {
                        throw new RuntimeException("[ca] and [alias] must not be null!");
                    }
                    initHttpsClient(true, is, alias);
                }
            }
        }
        return verifyCaHttpsClient;
    }

    /**
     * 初始化https客户端
     */
    private static void initHttpsClient(boolean verifyCa, InputStream is, String alias) {
        try {
            // A failure here is only printed, and the builder below then gets whatever the
            // socket-factory and trust-manager fields still hold.
            httpsHelper(verifyCa, is, alias);
        } catch (Exception e) {
            e.printStackTrace();
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(100, 5L, TimeUnit.MINUTES));

        // verifyCa selects both the field pair given to the builder and the field that receives
        // the built client.
        if (verifyCa) {
            builder.sslSocketFactory(sslSocketFactoryVerifyCa, trustManagerVerifyCa);
            verifyCaHttpsClient = builder.build();
        } else {
            builder.sslSocketFactory(sslSocketFactory, trustManager);
            httpsClient = builder.build();
        }
    }

    private static void httpsHelper(boolean verifyCa, InputStream is, String alias) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
        //使用指定的CA证书或系统默认证书
        if (verifyCa) {
            KeyStore keyStore = getKeyStore(is, alias);
            // Built from a keystore that holds only the given CA, so a server must present a chain
            // that leads to that certificate.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // OkHttp's sslSocketFactory(factory, trustManager) needs an X509TrustManager. Exactly
            // one is required here; anything else throws IllegalStateException.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
            trustManagerVerifyCa = (X509TrustManager) trustManagers[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null first argument gives the TLS context no client key managers, so only server
            // certificates are checked.
            sslContext.init(null, new TrustManager[]{trustManagerVerifyCa}, new SecureRandom());
            sslSocketFactoryVerifyCa = sslContext.getSocketFactory();
        } else {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null keystore makes the factory use the platform's default trusted CAs.
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
            trustManager = (X509TrustManager) trustManagers[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
        }
    }

    /**
     * 用CA证书生成KeyStore
     */
    private static KeyStore getKeyStore(InputStream is, String alias) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty keystore, so the result holds one entry: the first
        // certificate parsed from is, stored under alias.
        keyStore.load(null, null);
        Certificate ca = cf.generateCertificate(is);
        keyStore.setCertificateEntry(alias, ca);
        return keyStore;
    }
}
