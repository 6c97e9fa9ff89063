/*
 * Drives the real screens the way a user does: activities are built by Robolectric, digits go in
 * through the secure keyboard popup, and outcomes are read from toasts and from the queue of
 * started-activity intents. Every flow that needs an account begins with openShield, which logs in
 * a new customer number without a PIN, sets the PIN on SetPwdActivity and lands on HomeActivity.
 * Waits use peekNextStartedActivity so the intent stays queued, and assertStarted then removes it
 * with getNextStartedActivity; that order keeps each assertion aimed at the next screen started.
 */
package com.zenlevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ft.key.R;
import com.zenlevex.activity.HomeActivity;
import com.zenlevex.activity.LoginActivity;
import com.zenlevex.activity.SetPwdActivity;
import com.zenlevex.activity.TokenActivity;
import com.zenlevex.activity.UpdatePwdActivity;
import com.zenlevex.cloudUtils.HttpUtils;
import com.zenlevex.cloudUtils.JointUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

import okhttp3.OkHttpClient;

/**
 * The screens as a user drives them, through their views and the secure keyboard,
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Starts the StandInServer at the cloudshield.host address, once per process.
        TestSupport.server();
        // Clears the SDK's static instances so it binds to this test's application.
        TestSupport.freshSdk(app);
    }

    @Test
    public void openShieldReachesHomeWhichOpensTheToken() throws Exception {
        openShield("6222001", "135790");
        // Built directly rather than from an intent, because openShield has already taken the
        // HomeActivity intent off the queue.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("首页", text(home, R.id.tv_title));
        TestSupport.click(home, R.id.btn_token);
        assertStarted(TokenActivity.class);

        // SDK 出错时不把错误文本当 P10 原文，也不交出上一次的签名
        TestSupport.freshSdk(app);
        assertNull(JointUtils.joinGenKeyPair(HttpUtils.mSessionId, app, msg -> { }));
        assertNull(JointUtils.FTJoinSign(app, HttpUtils.mSessionId, msg -> { }, "", true));
    }

    @Test
    public void loginRefusesAWrongPinAndTakesTheRightOne() throws Exception {
        openShield("6222002", "246810");
        // 111111 is not the 246810 set by openShield, so this login must be refused.
        login("6222002", "111111");
        TestSupport.waitUntil("refusal", () -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login starts no screen, so the queue must be empty here.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        login("6222002", "246810");
        // Peeks rather than takes, so the intent is still queued for assertStarted.
        TestSupport.waitUntil("home", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertStarted(HomeActivity.class);
    }

    @Test
    public void tokenShowsTheOneTimePasswordAndCountdown() throws Exception {
        openShield("6222003", "112233");
        ActivityController<TokenActivity> controller = Robolectric.buildActivity(TokenActivity.class).setup();
        TokenActivity token = controller.get();
        assertTrue(text(token, R.id.tv_token).matches("\\d{6}"));
        // Waits because the countdown may be filled in after setup returns; it must show two
        // digits.
        TestSupport.waitUntil("countdown", () -> text(token, R.id.tv_time).matches("\\d{2}"));
        TestSupport.waitUntil("loading gif", () -> ((ImageView) token.findViewById(R.id.iv_loading_gif)).getDrawable() != null);
        TestSupport.click(token, R.id.tv_update);
        assertStarted(UpdatePwdActivity.class);
        controller.destroy();
    }

    @Test
    public void changePinLetsOnlyTheNewPinLogIn() throws Exception {
        openShield("6222004", "123456");
        UpdatePwdActivity update = Robolectric.buildActivity(UpdatePwdActivity.class).setup().get();
        // Typing must wait until all three keyboards on this screen report result 0 for the
        // gateway key.
        TestSupport.waitForKeyboardKey("mOriPinRet:0,mNewPinRet:0,mComPinRet:0");
        TestSupport.type(update.findViewById(R.id.et_original_pwd), "123456");
        TestSupport.type(update.findViewById(R.id.et_new_pwd), "654321");
        TestSupport.type(update.findViewById(R.id.et_confirm_pwd), "654321");
        // Swaps in a client whose interceptor throws IOException, so every request fails and the
        // confirm click must show the change-failed toast.
        TestSupport.setStatic(HttpUtils.class, "httpClient", new OkHttpClient.Builder().addInterceptor(chain -> {
            throw new IOException("network down");
        }).build());
        TestSupport.click(update, R.id.btn_confirm);
        TestSupport.waitUntil("failure toast", () -> "密码修改失败".equals(ShadowToast.getTextOfLatestToast()));
        // Clears the failing client before the retry.
        TestSupport.setStatic(HttpUtils.class, "httpClient", null);
        // Advances the main looper's clock two seconds so delayed messages queued before the retry
        // run, as clickConfirm does before each click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.click(update, R.id.btn_confirm);
        TestSupport.waitUntil("login screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertStarted(LoginActivity.class);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());

        // After a successful change the old PIN 123456 is refused and only 654321 reaches
        // HomeActivity.
        login("6222004", "123456");
        TestSupport.waitUntil("refusal", () -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
        login("6222004", "654321");
        TestSupport.waitUntil("home", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertStarted(HomeActivity.class);
    }

    @Test
    public void inputChecksShowTheirToasts() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An empty login form is checked first for the account, name and ID-number fields.
        clickConfirm(login, "账号、姓名和证件号码不能为空");

        SetPwdActivity setPwd = Robolectric.buildActivity(SetPwdActivity.class).setup().get();
        clickConfirm(setPwd, "密码不能为空");
        TestSupport.type(setPwd.findViewById(R.id.et_pwd), "12345");
        TestSupport.type(setPwd.findViewById(R.id.et_confirm_pwd), "1234");
        // The fields hold 12345 and 1234, so the mismatch check fires before the length check.
        clickConfirm(setPwd, "两次输入的密码不一致");
        // The digit is appended, making the confirm field 12345; both fields now match but have
        // five digits, so the six-digit rule fires.
        TestSupport.type(setPwd.findViewById(R.id.et_confirm_pwd), "5");
        clickConfirm(setPwd, "密码须为6位");

        UpdatePwdActivity update = Robolectric.buildActivity(UpdatePwdActivity.class).setup().get();
        // UpdatePwdActivity checks emptiness of original, new and confirm in turn, and only then
        // checks each length in the same order.
        clickConfirm(update, "原密码不能为空");
        TestSupport.type(update.findViewById(R.id.et_original_pwd), "12345");
        clickConfirm(update, "新密码不能为空");
        TestSupport.type(update.findViewById(R.id.et_new_pwd), "12345");
        clickConfirm(update, "确认密码不能为空");
        TestSupport.type(update.findViewById(R.id.et_confirm_pwd), "12345");
        clickConfirm(update, "原密码须为6位");
        // Appending 6 makes the original 123456, so the next complaint moves to the new PIN; the
        // same happens for the confirm field below.
        TestSupport.type(update.findViewById(R.id.et_original_pwd), "6");
        clickConfirm(update, "新密码须为6位");
        TestSupport.type(update.findViewById(R.id.et_new_pwd), "6");
        clickConfirm(update, "确认密码须为6位");
    }

    /** First login of a new account, then the PIN set twice on SetPwdActivity. */
    private void openShield(String cifNo, String pin) throws Exception {
        // A null PIN skips the password field; for a customer number with no shield yet, the app
        // answers by starting SetPwdActivity.
        login(cifNo, null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SetPwdActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the intent the login screen started, so SetPwdActivity receives whatever
        // extras the login put in it.
        SetPwdActivity setPwd = Robolectric.buildActivity(SetPwdActivity.class, intent).setup().get();
        // Both the PIN and the confirm keyboard must have taken the gateway key before digits are
        // typed.
        TestSupport.waitForKeyboardKey("setPubkeyRet:0,comPubkeyRet:0");
        TestSupport.type(setPwd.findViewById(R.id.et_pwd), pin);
        TestSupport.type(setPwd.findViewById(R.id.et_confirm_pwd), pin);
        TestSupport.click(setPwd, R.id.btn_confirm);
        TestSupport.waitUntil("home", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertStarted(HomeActivity.class);
        // The open-success toast may arrive after HomeActivity is started, so it gets its own
        // wait.
        TestSupport.waitUntil("toast", () -> "开通成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    private void login(String cifNo, String pin) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The wait clears the captured log afterwards, so a later wait only sees lines written
        // after this point.
        TestSupport.waitForKeyboardKey("setPubkeyRet:0");
        ((EditText) login.findViewById(R.id.et_cif_no)).setText(cifNo);
        ((EditText) login.findViewById(R.id.et_user_name)).setText("张三");
        ((EditText) login.findViewById(R.id.et_user_id_no)).setText("110101199003071234");
        if (pin != null) {
            TestSupport.type(login.findViewById(R.id.et_pwd), pin);
        }
        TestSupport.click(login, R.id.btn_confirm);
    }

    private void clickConfirm(Activity activity, String toast) throws Exception {
        // Moves the looper clock on two seconds first, so the toast from the previous check has
        // run its course before the next click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.click(activity, R.id.btn_confirm);
        TestSupport.waitUntil(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void assertStarted(Class<? extends Activity> screen) {
        // Takes the next started intent off the queue; if none was started this throws
        // NullPointerException instead of failing the assertion.
        assertEquals(screen.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
