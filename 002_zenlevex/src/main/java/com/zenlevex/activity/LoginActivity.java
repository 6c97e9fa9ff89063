/*
 * Login screen: it takes an account number, a name and an ID number, stores them, and branches on
 * whether a certificate is stored under that account. Without one, it opens password setup. With
 * one, it requires a six-digit PIN from the secure keyboard, then checks the account and submits
 * the encrypted PIN on a worker thread. Results come back through GlobalHandler to handleMsg,
 * which sets the keyboard key, starts the joint signature, opens the home screen on LOGIN_SUCCESS
 * or shows an error on EXCEPTION.
 */
package com.zenlevex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ft.key.R;
import com.zenlevex.cloudUtils.GlobalHandler;
import com.zenlevex.cloudUtils.HttpUtils;
import com.zenlevex.cloudUtils.JointUtils;
import com.zenlevex.cloudUtils.OpenShield;
import com.zenlevex.cloudUtils.SharePrefrenceUtils;
import com.zenlevex.key.listener.NoDoubleClickListener;
import com.zenlevex.key.utils.LogUtil;
import com.zenlevex.key.utils.SoftKeyBoardUtil;
import com.zenlevex.keyboardlib.FTKeyBoardCallback;
import com.zenlevex.keyboardlib.ZenleVexKeyboard;
import com.zenlevex.keyboardlib.widget.HexUtil;

/**
 * 登录界面：未开通的账户去设置密码，已开通的账户校验PIN码后联合签名登录
 */
public class LoginActivity extends BaseActivity implements GlobalHandler.HandleMsgListener {
    /**
     * These are message codes for handleMsg. EXCEPTION (-1) also equals the keyboard's no-key
     * error code, which onResult compares against to stay silent.
     */
    private final int EXCEPTION = -1;           //异常
    private final int SET_PUBKEY = 1;           //设置公钥
    private final int VERIFY_PIN = 3;           //PIN码已提交校验
    private final int LOGIN_SUCCESS = 5;        //签名验签完成
    private final int PASSWORD_LENGTH = 6;          //密码长度
    /**
     * This has the same value, 3, as the keyboard's empty-input code and as VERIFY_PIN. It is only
     * compared against keyboard result codes.
     */
    private final int SAFE_KEYBOARD_INPUT_NULL = 3; //键盘返回提示

    private View mRootLayout;               //根Layout
    private TextView mTitle;                //标题
    private EditText mCifNo;                //账号
    private EditText mUserName;             //姓名
    private EditText mUserIdNo;             //证件号
    private EditText mPwd;                  //密码
    private TextView mConfirm;              //登录

    private Context mContext;
    private ZenleVexKeyboard mPinKeyBoard;  //密码键盘
    /**
     * Holds the Base64 of the PIN's RSA ciphertext. It stays null until the keyboard reports
     * success, and a later failed entry leaves the previous value in place.
     */
    private String mPinEnc;                 //密文

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        mContext = this;

        openAnimation();

        initView();
        initData();
        initEvent();

        JointUtils.getDeviceInfo(this);             //加载SDK，读取设备信息
        // This must run before the public key request below, because handleMsg calls setEncKey on
        // mPinKeyBoard when SET_PUBKEY arrives.
        initSafeKeyBoard();                         //初始化安全键盘
        OpenShield.getOpenShield().getPubKey(this, this, false, "login");   //设置安全键盘公钥
    }

    @Override
    protected void initView() {
        mRootLayout = findViewById(R.id.ll_home_root);
        mTitle = findViewById(R.id.tv_title);
        mBack = findViewById(R.id.iv_back);
        mCifNo = findViewById(R.id.et_cif_no);
        mUserName = findViewById(R.id.et_user_name);
        mUserIdNo = findViewById(R.id.et_user_id_no);
        mPwd = findViewById(R.id.et_pwd);
        mConfirm = findViewById(R.id.btn_confirm);
    }

    @Override
    protected void initData() {
        mBack.setVisibility(View.GONE);
        mTitle.setText(getResources().getString(R.string.login_title));
        setImmersiveScreen(mRootLayout);
    }

    @Override
    protected void initEvent() {
        // Resizes the content when the soft keyboard covers it. It must come after setContentView,
        // since it reads the content view's first child.
        SoftKeyBoardUtil.assistActivity(this);
        mConfirm.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                final String cifNo = mCifNo.getText().toString().trim();
                String userName = mUserName.getText().toString().trim();
                String userIdNo = mUserIdNo.getText().toString().trim();
                // The three fields are trimmed first, so input made only of spaces counts as
                // empty.
                if (TextUtils.isEmpty(cifNo) || TextUtils.isEmpty(userName) || TextUtils.isEmpty(userIdNo)) {
                    showToast(getString(R.string.account_info_cannot_be_empty));
                    return;
                }
                // Account data is saved before the certificate check, so it is stored even when
                // the user is sent to password setup.
                SharePrefrenceUtils.spSaveData(mContext, "cifNo", cifNo);
                SharePrefrenceUtils.spSaveData(mContext, "userName", userName);
                SharePrefrenceUtils.spSaveData(mContext, "userIdNo", userIdNo);
                SharePrefrenceUtils.spSaveData(mContext, "otpCifNo", cifNo);
                JointUtils.setAccountInfo(mContext, cifNo, LoginActivity.this);
                // 证书由 CertUtils 按账号保存，没有证书说明云盾尚未开通
                if (TextUtils.isEmpty(SharePrefrenceUtils.spGetData(mContext, cifNo + "certSn"))) {
                    startActivity(new Intent(mContext, SetPwdActivity.class));
                    return;
                }
                // The field holds one mask character per entered digit, so a full PIN shows
                // exactly six characters.
                if (mPwd.getText().length() != PASSWORD_LENGTH) {
                    showToast(getString(R.string.password_length_error));
                    return;
                }
                // The dialog stays up until handleMsg receives LOGIN_SUCCESS or EXCEPTION.
                showDialog();
                // Account checking and PIN submission run off the UI thread. This thread has no
                // Looper, so GlobalHandler delivers an EXCEPTION message on the main thread, where
                // handleMsg may touch views.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JointUtils.checkCifNo(cifNo, JointUtils.isRoot, JointUtils.isDebug, JointUtils.isSimu);
                            OpenShield.getOpenShield().verifyPin(mContext, LoginActivity.this, mPinEnc);
                        } catch (Exception e) {
                            e.printStackTrace();
                            GlobalHandler.sendShow(EXCEPTION, e.getMessage(), LoginActivity.this);
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * 初始化安全键盘
     */
    public void initSafeKeyBoard() {
        // Six digits with a fixed key order (randomKey is false). Entering the sixth digit
        // finishes the input and calls onResult.
        mPinKeyBoard = new ZenleVexKeyboard(mPwd, PASSWORD_LENGTH, false, new FTKeyBoardCallback() {
            @Override
            public void onKeyClick(int length, int maxLength, char mask) {

            }

            @Override
            public void onDelClick(int length, int maxLength) {

            }

            @Override
            public void onResult(int errorCode, String outputBlock, int nPinLen) {
                if (errorCode == 0) {
                    // The keyboard returns hex, which is turned into bytes and re-encoded as
                    // Base64 without line breaks. For example, hex "0AFF" gives the bytes 0x0A and
                    // 0xFF, which encode as "Cv8=".
                    mPinEnc = Base64.encodeToString(HexUtil.hexString2Bytes(outputBlock), Base64.NO_WRAP);
                    LogUtil.MiddAndTransI("ft_log_mPinKeyBoard", "pin encrypted");
                } else if (errorCode != SAFE_KEYBOARD_INPUT_NULL && errorCode != EXCEPTION) {
                    showToast(outputBlock + errorCode);
                }
            }

            @Override
            public void onState(int length, boolean isShowing) {

            }
        });
    }

    @Override
    public void handleMsg(Message msg) {
        // Codes not listed here are ignored.
        switch (msg.what) {
            case SET_PUBKEY:        //设置公钥
                // msg.obj carries the Base64 public key. The return code is only logged, so after
                // a bad key, later PIN entries report -1.
                int setPubkeyRet = mPinKeyBoard.setEncKey(msg.obj.toString());
                LogUtil.MiddAndTransI("ft_log_", "setPubkeyRet:" + setPubkeyRet);
                break;
            case VERIFY_PIN:        //联合签名登录，PIN码不对时网关不参与签名
                JointUtils.FTJoinSign(mContext, HttpUtils.mSessionId, this, "", false);
                break;
            case LOGIN_SUCCESS:     //登录成功
                dismissDialog();
                startActivity(new Intent(mContext, HomeActivity.class));
                finish();
                break;
            case EXCEPTION:         //异常
                dismissDialog();
                // The cast handles a null obj, and an empty or null message falls back to the
                // generic login-failed text.
                showToast(TextUtils.isEmpty((String) msg.obj) ? getString(R.string.login_failed) : msg.obj.toString());
                break;
        }
    }
}
