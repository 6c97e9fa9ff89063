/*
 * Lets the user change a six-digit PIN by entering the old PIN, the new PIN and a confirmation on
 * three secure keyboards. onCreate builds the views and the listener, creates the keyboards, and
 * then requests the public key. handleMsg installs that key on all three keyboards and warns if
 * any of them refuses it. Each keyboard's onResult stores its encrypted PIN in a field. After
 * checking the visible text, the confirm button sends those three values with the session id to
 * JointUtils.changePin on a new thread. A response code of "0" leads to the login screen, and
 * anything else is shown as a toast.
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
import android.widget.Toast;

import com.ft.key.R;
import com.zenlevex.cloudUtils.GlobalHandler;
import com.zenlevex.cloudUtils.HttpUtils;
import com.zenlevex.cloudUtils.JSONUtils;
import com.zenlevex.cloudUtils.JointUtils;
import com.zenlevex.cloudUtils.OpenShield;
import com.zenlevex.key.listener.NoDoubleClickListener;
import com.zenlevex.key.utils.LogUtil;
import com.zenlevex.key.utils.SoftKeyBoardUtil;
import com.zenlevex.keyboardlib.FTKeyBoardCallback;
import com.zenlevex.keyboardlib.ZenleVexKeyboard;
import com.zenlevex.keyboardlib.widget.HexUtil;

/**
 * 密码修改界面
 */
public class UpdatePwdActivity extends BaseActivity implements GlobalHandler.HandleMsgListener {
    /**
     * Serves both as the handler's error message code and as a keyboard result code that produces
     * no toast.
     */
    private final int EXCEPTION = -1;                   //异常
    private final int SPECIAL_CHARACTER = -1;           //特殊字符提示信息
    private final int SET_PUBKEY = 1;                   //设置公钥
    /**
     * Compared with the code field parsed from the change-PIN response, so it is a string rather
     * than a number.
     */
    private final String SUCCESS = "0";                 //修改成功

    /**
     * Confirm requires every field to be exactly this many characters, and each keyboard also uses
     * this value as its limit.
     */
    private final int PASSWORD_LENGTH = 6;              //密码支持的最大长度
    private final int SAFE_KEYBOARD_INPUT_NULL = 3;     //键盘返回提示
    private EditText mOriginalPwd;                      //原密码
    private TextView mConfirm;                          //确认修改

    private EditText mNewPwd;                           //新密码
    private EditText mConfirmPwd;                       //确认密码

    private View mRootLayout;                           //根Layout
    private TextView mTitle;                            //标题

    private Context mContext;                           //上下文对象

    private ZenleVexKeyboard mOriginalKeyBoard;           //原密码
    private ZenleVexKeyboard mNewKeyBoard;                //新密码
    private ZenleVexKeyboard mConfirmKeyBoard;            //确认新密码
    /**
     * Each of these is set only by its keyboard's onResult on code 0, so it stays null until that
     * keyboard succeeds. The change request sends whatever the three fields hold at that moment.
     */
    private String mOldPinEnc;                          //原密码的密文
    private String mNewPinEnc;                          //新密码密文
    private String mConfirmPinEnc;                      //确认密码密文

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_pwd);

        mContext = this;

        openAnimation();                        //打开动画

        initView();                             //初始化View
        initData();                             //初始化数据
        initEvent();                            //初始化监听

        // The keyboards are created before the key is requested because the SET_PUBKEY handler
        // calls setEncKey on all three.
        initSafeKeyBoard();                     //初始化安全键盘
        initPubKey();                           //设置安全键盘公钥
    }

    @Override
    protected void initView() {
        mRootLayout = findViewById(R.id.ll_home_root);
        mTitle = findViewById(R.id.tv_title);
        mOriginalPwd = findViewById(R.id.et_original_pwd);
        mNewPwd = findViewById(R.id.et_new_pwd);
        mConfirmPwd = findViewById(R.id.et_confirm_pwd);
        mConfirm = findViewById(R.id.btn_confirm);
        mBack = findViewById(R.id.iv_back);
    }

    @Override
    protected void initData() {
        mTitle.setText(getResources().getString(R.string.login_update_passwor));    //修改标题
        setImmersiveScreen(mRootLayout);                                            //设置全屏
    }

    @Override
    protected void initEvent() {
        SoftKeyBoardUtil.assistActivity(this);
        mConfirm.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                String originalPwd = mOriginalPwd.getText().toString();
                String newPwd = mNewPwd.getText().toString();
                String confirmPwd = mConfirmPwd.getText().toString();
                // Checks go in a fixed order, emptiness first and then lengths, and only the first
                // failing check is reported. The visible text is checked only for emptiness and
                // length; the encrypted values are what the request actually sends.
                if (TextUtils.isEmpty(originalPwd)) {            //原密码为空
                    showToast(getString(R.string.input_original_pwd_cannot_be_empty));
                } else if (TextUtils.isEmpty(newPwd)) {     //新密码为空
                    showToast(getString(R.string.input_new_pwd_cannot_be_empty));
                } else if (TextUtils.isEmpty(confirmPwd)) { //确认密码为空
                    showToast(getString(R.string.input_confirm_pwd_cannot_be_empty));
                } else if (originalPwd.length() != PASSWORD_LENGTH) {   //原密码长度不为密码支持的最大长度
                    showToast(getString(R.string.originalPwd_length_error));
                } else if (newPwd.length() != PASSWORD_LENGTH) { //新密码长度不为密码支持的最大长度
                    showToast(getString(R.string.newPwd_length_error));
                } else if (confirmPwd.length() != PASSWORD_LENGTH) {    //确认密码长度不为密码支持的最大长度
                    showToast(getString(R.string.confirmPwd_length_error));
                } else {                                                //发送网络请求执行更新
                    // The request runs on a new thread so the network call stays off the UI
                    // thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String result = JointUtils.changePin(HttpUtils.mSessionId, mOldPinEnc, mNewPinEnc, mConfirmPinEnc);
                                // Any exception from the request, the parsing or the comparison is
                                // caught below and shown as the update-failed message.
                                String code = JSONUtils.parseData(result, "code");
                                if (code.equals(SUCCESS)) { //修改成功
                                    showToast(getString(R.string.update_password_success));
                                    // On success the login screen opens and this screen is
                                    // finished.
                                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));    //跳转到登录界面
                                    finish();                                                                   //结束当前Activity
                                } else {
                                    // For any other code, the whole raw response text is shown.
                                    showToast(result);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                showToast(getString(R.string.update_password_failed));
                            }
                        }
                    }).start();
                }
            }
        });
        back(this);
    }

    /**
     * 初始化安全键盘
     */
    public void initSafeKeyBoard() {
        mOriginalKeyBoard = new ZenleVexKeyboard(mOriginalPwd, PASSWORD_LENGTH, false, new FTKeyBoardCallback() {
            @Override
            public void onKeyClick(int length, int maxLength, char mask) {

            }

            @Override
            public void onDelClick(int length, int maxLength) {

            }

            @Override
            public void onResult(int errorCode, String outputBlock, int nPinLen) {
                if (errorCode == 0) {   //原密码设置成功
                    // The output block is passed through HexUtil.hexString2Bytes and then
                    // Base64-encoded with NO_WRAP, so the stored string has no line terminators.
                    mOldPinEnc = Base64.encodeToString(HexUtil.hexString2Bytes(outputBlock), Base64.NO_WRAP);
                    LogUtil.MiddAndTransI("ft_log_mOriginalKeyBoard", "pin encrypted");
                } else {                //原密码设置失败
                    // Codes 3 and -1 stay silent. Any other failure shows the output block
                    // followed by the code, e.g. block "err" with code 5 shows "err5".
                    if (errorCode != SAFE_KEYBOARD_INPUT_NULL && errorCode != EXCEPTION) {  //错误信息不为密码长度不正确或安全键盘初始化异常，则显示原码信息
                        showToast(outputBlock + errorCode);
                    }
                }
            }

            @Override
            public void onState(int length, boolean isShowing) {

            }
        });

        // Same handling as the original-PIN keyboard, with the result stored in mNewPinEnc.
        mNewKeyBoard = new ZenleVexKeyboard(mNewPwd, PASSWORD_LENGTH, false, new FTKeyBoardCallback() {
            @Override
            public void onKeyClick(int length, int maxLength, char mask) {

            }

            @Override
            public void onDelClick(int length, int maxLength) {

            }

            @Override
            public void onResult(int errorCode, String outputBlock, int nPinLen) {
                if (errorCode == 0) {  //新密码设置成功
                    mNewPinEnc = Base64.encodeToString(HexUtil.hexString2Bytes(outputBlock), Base64.NO_WRAP);
                    LogUtil.MiddAndTransI("ft_log_mNewKeyBoard", "pin encrypted");
                } else {               //新密码设置失败
                    if (errorCode != SAFE_KEYBOARD_INPUT_NULL && errorCode != EXCEPTION) {   //错误信息不为密码长度不正确或安全键盘初始化异常，则显示原码信息
                        showToast(outputBlock + errorCode);
                    }
                }
            }

            @Override
            public void onState(int length, boolean isShowing) {

            }
        });

        // Same handling again, with the result stored in mConfirmPinEnc.
        mConfirmKeyBoard = new ZenleVexKeyboard(mConfirmPwd, PASSWORD_LENGTH, false, new FTKeyBoardCallback() {
            @Override
            public void onKeyClick(int length, int maxLength, char mask) {

            }

            @Override
            public void onDelClick(int length, int maxLength) {

            }

            @Override
            public void onResult(int errorCode, String outputBlock, int nPinLen) {
                if (errorCode == 0) {   //确认密码设置成功
                    mConfirmPinEnc = Base64.encodeToString(HexUtil.hexString2Bytes(outputBlock), Base64.NO_WRAP);
                    LogUtil.MiddAndTransI("ft_log_mConfirmKeyBoard", "pin encrypted");
                } else {                //确认密码设置失败
                    if (errorCode != SAFE_KEYBOARD_INPUT_NULL && errorCode != EXCEPTION) { //错误信息不为密码长度不正确或安全键盘初始化异常，则显示原码信息
                        showToast(outputBlock + errorCode);
                    }
                }
            }

            @Override
            public void onState(int length, boolean isShowing) {

            }
        });

    }

    /**
     * 设置安全键盘公钥
     */
    public void initPubKey() {
        // This activity is passed as the listener, and handleMsg's SET_PUBKEY case is where the
        // returned key is installed.
        OpenShield.getOpenShield().getPubKey(mContext, this, false, "update");
    }

    @Override
    public void handleMsg(Message msg) {
        switch (msg.what) {
            case SET_PUBKEY:        //设置安全键盘公钥
                String pubKey = msg.obj.toString();
                // All three setEncKey calls run before the check, so every keyboard is tried even
                // if an earlier one fails. Any non-zero return shows the failure toast and skips
                // the log line.
                int pubKeyRetOri = mOriginalKeyBoard.setEncKey(pubKey);
                int pubKeyRetNew = mNewKeyBoard.setEncKey(pubKey);
                int pubKeyRetCom = mConfirmKeyBoard.setEncKey(pubKey);
                if (pubKeyRetCom != 0 || pubKeyRetNew != 0 || pubKeyRetOri != 0) {
                    showToast(getString(R.string.safeKeyboard_pubkey_fail));
                    break;
                }
                LogUtil.MiddAndTransI("ft_log_", "mOriPinRet:" + pubKeyRetOri + "," + "mNewPinRet:" + pubKeyRetNew + "," + "mComPinRet:" + pubKeyRetCom);
                break;
            case EXCEPTION:         //接收弹出异常信息
                // No progress dialog is opened on this screen, so this case only shows the message
                // for the long duration.
                Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mOriginalPwd.clearFocus();
        mNewPwd.clearFocus();
        mConfirmPwd.clearFocus();
    }
}
