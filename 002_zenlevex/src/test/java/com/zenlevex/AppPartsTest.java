/*
 * Robolectric tests that check the keyboard, GlobalHandler, the click guard and the server client
 * through their callbacks. The keyboard test encrypts with a fresh 2048-bit RSA key and decrypts
 * the reported block to compare digits, then checks the empty-input and bad-key codes. The handler
 * test checks which thread a message is delivered on, both for a Looper thread and for a plain
 * thread. The server test calls TestSupport.server() and takes its base address from the
 * userserver.host system property.
 */
package com.zenlevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.zenlevex.cloudUtils.GlobalHandler;
import com.zenlevex.key.callback.CallBack;
import com.zenlevex.key.listener.NoDoubleClickListener;
import com.zenlevex.key.net.OkHttpClientManager;
import com.zenlevex.keyboardlib.FTKeyBoardCallback;
import com.zenlevex.keyboardlib.ZenleVexKeyboard;
import com.zenlevex.keyboardlib.widget.HexUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

/**
 * The app's own parts that the screens rest on: the secure keyboard, message delivery, the
 * double-click guard and the server client.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {

    @Test
    public void keyboardEncryptsTheDigitsOrSaysWhyNot() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(activity);
        activity.setContentView(field);
        List<Object[]> results = new ArrayList<>();
        // A six-digit maximum with a fixed key order. Only onResult is recorded, as code, block
        // and length.
        ZenleVexKeyboard keyboard = new ZenleVexKeyboard(field, 6, false, new FTKeyBoardCallback() {
            public void onKeyClick(int length, int maxLength, char mask) {
            }

            public void onDelClick(int length, int maxLength) {
            }

            public void onResult(int errorCode, String outputBlock, int nPinLen) {
                results.add(new Object[]{errorCode, outputBlock, nPinLen});
            }

            public void onState(int length, boolean isShowing) {
            }
        });
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair rsa = generator.generateKeyPair();
        // Encoding without wrapping matches what setEncKey decodes, and 0 means the key was
        // accepted.
        assertEquals(0, keyboard.setEncKey(Base64.encodeToString(rsa.getPublic().getEncoded(), Base64.NO_WRAP)));

        // Four digits is below the maximum of six, so the first result must come from
        // TestSupport.type ending the input, not from filling the field.
        TestSupport.type(field, "2468");
        assertEquals("****", field.getText().toString());
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        assertEquals(0, results.get(0)[0]);
        // Decrypting with the private key recovers the typed digits, while the field held only
        // masks.
        assertEquals("2468", new String(cipher.doFinal(HexUtil.hexString2Bytes((String) results.get(0)[1]))));
        assertEquals(4, results.get(0)[2]);

        // Reopens the keyboard. The four earlier digits are still held, so four deletes empty the
        // entry and done reports code 3.
        field.performClick();
        for (int i = 0; i < 4; i++) {
            TestSupport.press("删除");
        }
        TestSupport.press("完成");
        assertEquals("", field.getText().toString());
        assertEquals(3, results.get(1)[0]);

        // A bad key drops the stored one, so finishing a one-digit entry reports -1.
        assertNotEquals(0, keyboard.setEncKey("not a key"));
        TestSupport.type(field, "1");
        assertEquals(-1, results.get(2)[0]);
    }

    @Test
    public void globalHandlerDeliversOnTheSendersLooperOrTheMainOne() throws Exception {
        HandlerThread sender = new HandlerThread("sender");
        sender.start();
        CompletableFuture<Object[]> delivered = new CompletableFuture<>();
        // sendShow runs on the sender thread, which has a Looper, so the listener has to run on
        // that same thread.
        new Handler(sender.getLooper()).post(() -> GlobalHandler.sendShow(7, "seven",
                msg -> delivered.complete(new Object[]{Thread.currentThread(), msg.what, msg.obj})));
        Object[] result = delivered.get(5, TimeUnit.SECONDS);
        assertSame(sender, result[0]);
        assertEquals(7, result[1]);
        assertEquals("seven", result[2]);

        List<Thread> onMain = new ArrayList<>();
        // A plain thread has no Looper, so the message goes to the main Looper and is handled only
        // when that Looper is idled below.
        Thread plain = new Thread(() -> GlobalHandler.sendShow(8, "eight", msg -> onMain.add(Thread.currentThread())));
        plain.start();
        plain.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Looper.getMainLooper().getThread(), onMain.get(0));
    }

    @Test
    public void noDoubleClickDropsAFastSecondClick() {
        int[] clicks = {0};
        NoDoubleClickListener listener = new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                clicks[0]++;
            }
        };
        View view = new View(RuntimeEnvironment.getApplication());
        // The second immediate click falls within one second of the first and is dropped.
        listener.onClick(view);
        listener.onClick(view);
        assertEquals(1, clicks[0]);
        // Advances the clock by exactly 1000 ms, which the >= check in onClick accepts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        listener.onClick(view);
        assertEquals(2, clicks[0]);
    }

    @Test
    public void serverClientHandsAThrowingSuccessToFailure() throws Exception {
        TestSupport.server();
        CompletableFuture<Exception> failure = new CompletableFuture<>();
        // onSuccess throws this exact instance, and assertSame checks that the same object reaches
        // onFailure.
        Exception thrown = new Exception("bad answer");
        OkHttpClientManager.getInstance().requestServer(System.getProperty("userserver.host") + "/api/accessPhone/sendMsg",
                new HashMap<>(), true, new CallBack() {
                    public void onSuccess(String result) throws Exception {
                        throw thrown;
                    }

                    public void onFailure(Exception e) {
                        failure.complete(e);
                    }
                });
        // requestServer is synchronous, so the future is already complete when get is called.
        assertSame(thrown, failure.get(5, TimeUnit.SECONDS));
    }
}
