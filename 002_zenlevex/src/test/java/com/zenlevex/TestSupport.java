package com.zenlevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zenlevex.library.FTSoftwareKeyImpl;
import com.zenlevex.library.ISoftwareKey;
import com.zenlevex.loader.FTBankLoader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.StandInServer;

/**
 * Test helpers: each Robolectric test has its own application, while the SDK keeps itself in
 * statics for the life of the process, so each test loads it afresh; the stand-in server runs on
 * the address that the test properties name.
 */
final class TestSupport {

    interface Call {
        void run() throws Exception;
    }

    static ISoftwareKey freshSdk(Context context) throws Exception {
        setStatic(FTBankLoader.class, "mIFT", null);
        setStatic(FTSoftwareKeyImpl.class, "instance", null);
        return FTBankLoader.getIFT(context);
    }

    static StandInServer server() throws Exception {
        return StandInServer.startOnce(System.getProperty("cloudshield.host"));
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds; the app's worker threads run meanwhile. */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the screen's log line that tells its keyboards got the gateway's key. */
    static void waitForKeyboardKey(String prefix) throws InterruptedException {
        waitUntil("keyboard key", () -> ShadowLog.getLogsForTag("ft_log_").stream().anyMatch(l -> l.msg.startsWith(prefix)));
        ShadowLog.clear();
    }

    /** Types digits on the secure keyboard of the field; fewer than six are ended with 完成. */
    static void type(EditText field, String digits) {
        field.performClick();
        for (char digit : digits.toCharArray()) {
            press(String.valueOf(digit));
        }
        if (shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing()) {
            press("完成");
        }
    }

    /** Presses a key of the keyboard shown last. */
    static void press(String label) {
        key(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), label).performClick();
    }

    private static View key(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = key(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
