/*
 * Lets the user choose a six-digit PIN on two secure keyboards, then drives the opening sequence
 * that follows. onCreate builds the views and the confirm listener, creates both keyboards, and
 * only then asks OpenShield for the public key. The key reply is handled by calling setEncKey on
 * those keyboards, so they must already exist. Each keyboard's onResult stores its encrypted PIN
 * in a field, and the confirm button sends both stored values to OpenShield.setPin. handleMsg then
 * reacts to each result code in turn: it installs the key, generates keys, signs, makes a
 * certificate, and finally opens the home screen on BIND_OTP_SUCCESS.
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
import com.zenlevex.cloudUtils.CertUtils;
import com.zenlevex.cloudUtils.GlobalHandler;
import com.zenlevex.cloudUtils.HttpUtils;
import com.zenlevex.cloudUtils.JointUtils;
import com.zenlevex.cloudUtils.OpenShield;
import com.zenlevex.key.listener.NoDoubleClickListener;
import com.zenlevex.key.utils.LogUtil;
import com.zenlevex.key.utils.SoftKeyBoardUtil;
import com.zenlevex.keyboardlib.FTKeyBoardCallback;
import com.zenlevex.keyboardlib.ZenleVexKeyboard;
import com.zenlevex.keyboardlib.widget.HexUtil;

/**
 * 密码设置界面
 */
public class SetPwdActivity extends BaseActivity implements GlobalHandler.HandleMsgListener {
    /**
     * Shared by the handler's error case and the keyboard callbacks, where a keyboard result of -1
     * is never shown to the user.
     */
    private final int EXCEPTION = -1;           //异常
    private final int SPECIAL_CHARACTER = -1;   //特殊字符提示信息
    private final int SET_PUBKEY = 1;           //设置公钥
    private final int SET_PIN = 2;              //设置PIN码
    private final int BIND_OTP_SUCCESS = 6;     //OTP信息绑定成功

    /**
     * Despite the name, confirm requires exactly this many characters, and each keyboard is also
     * created with this value as its limit.
     */
    private final int PASSWORD_LENGTH = 6;          //密码支持的最大长度
    /**
     * A keyboard result code that, like EXCEPTION, produces no toast.
     */
    private final int SAFE_KEYBOARD_INPUT_NULL = 3; //键盘返回提示
    private TextView mConfirm;              //确定设置

    private EditText mPwd;                  //设置的密码
    private EditText mConfirmPwd;           //确认密码

    private View mRootLayout;               //根Layout
    private TextView mTitle;                //标题

    private Context mContext;

    private ZenleVexKeyboard mSetPinKeyBoard;          //设置新密码
    private ZenleVexKeyboard mConfirmPinKeyBoard;      //确认新密码
    /**
     * Base64 text of each keyboard's encrypted PIN. Each is set only when that keyboard's onResult
     * reports code 0, so it stays null until then.
     */
    private String mSetPinEnc;                       //密文
    private String mConfirmPinEnc;                   //密文

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_pwd);   //设置界面布局

        mContext = this;

        openAnimation();                            //打开动画

        initView();                                 //初始化View
        initData();                                 //初始化数据
        initEvent();                                //初始化监听

        // The keyboards must exist before initPubKey, since the key reply calls setEncKey on both
        // of them.
        initSafeKeyBoard();                         //初始化安全键盘
        initPubKey();                               //设置安全键盘公钥
    }

    @Override
    protected void initView() {
        mRootLayout = findViewById(R.id.ll_home_root);
        mTitle = findViewById(R.id.tv_title);
        mPwd = findViewById(R.id.et_pwd);
        mConfirmPwd = findViewById(R.id.et_confirm_pwd);
        mConfirm = findViewById(R.id.btn_confirm);
        mBack = findViewById(R.id.iv_back);
    }

    @Override
    protected void initData() {
        mBack.setVisibility(View.GONE);
        mTitle.setText(getResources().getString(R.string.login_set_passwor));       //修改标题
        setImmersiveScreen(mRootLayout);                                            //设置全屏
    }

    @Override
    protected void initEvent() {
        SoftKeyBoardUtil.assistActivity(this);
        mConfirm.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Checks run on the visible field text in this order: both non-empty, then equal,
                // then exactly PASSWORD_LENGTH characters. Only after all three pass are the
                // stored encrypted values sent.
                String originalPwd = mPwd.getText().toString();
                String newPwd = mConfirmPwd.getText().toString();
                if (!TextUtils.isEmpty(originalPwd) && !TextUtils.isEmpty(newPwd)) {    //判空
                    if (!originalPwd.equals(newPwd)) {                      //两次输入的密码不一样
                        showToast(getString(R.string.the_data_entered_twice_is_different));
                    } else if (originalPwd.length() != PASSWORD_LENGTH) {   //密码长度不为密码支持的最大长度
                        showToast(getString(R.string.password_length_error));
                    } else {                                                //执行设置
                        // The dialog stays open until handleMsg receives BIND_OTP_SUCCESS or
                        // EXCEPTION, both of which dismiss it.
                        showDialog();                                       //打开对话框
                        // This activity is passed as the listener, so later progress comes back
                        // through handleMsg; the values sent are whatever the keyboards last
                        // stored.
                        OpenShield.getOpenShield().setPin(mContext, SetPwdActivity.this, mSetPinEnc, mConfirmPinEnc);
                    }
                } else {                                                    //密码为空
                    showToast(getString(R.string.input_password_cannot_be_empty));
                }
            }
        });
        back(this);
    }

    /**
     * 初始化安全键盘
     */
    public void initSafeKeyBoard() {
        mSetPinKeyBoard = new ZenleVexKeyboard(mPwd, PASSWORD_LENGTH, false, new FTKeyBoardCallback() {
            @Override
            public void onKeyClick(int length, int maxLength, char mask) {

            }

            @Override
            public void onDelClick(int length, int maxLength) {

            }

            @Override
            public void onResult(int errorCode, String outputBlock, int nPinLen) {
                if (errorCode == 0){    //密码设置成功
                    // The output block is passed through HexUtil.hexString2Bytes and then
                    // Base64-encoded with NO_WRAP, so the stored string has no line terminators.
                    mSetPinEnc = Base64.encodeToString(HexUtil.hexString2Bytes(outputBlock), Base64.NO_WRAP);
                    LogUtil.MiddAndTransI("ft_log_mSetKeyBoard", "pin encrypted");
                }else{  //密码设置失败
                    // Codes 3 and -1 stay silent. Any other failure shows the output block
                    // followed by the code, e.g. block "err" with code 5 shows "err5".
                    if (errorCode != SAFE_KEYBOARD_INPUT_NULL && errorCode != EXCEPTION) {  //错误信息不为密码长度不正确或安全键盘初始化异常，则显示原码信息
                        showToast(outputBlock+errorCode);
                    }
                }
            }

            @Override
            public void onState(int length, boolean isShowing) {

            }
        });

        // Same handling as the first keyboard, but its result feeds mConfirmPinEnc.
        mConfirmPinKeyBoard = new ZenleVexKeyboard(mConfirmPwd, PASSWORD_LENGTH, false, new FTKeyBoardCallback() {
            @Override
            public void onKeyClick(int length, int maxLength, char mask) {

            }

            @Override
            public void onDelClick(int length, int maxLength) {

            }

            @Override
            public void onResult(int errorCode, String outputBlock, int nPinLen) {
                if (errorCode == 0) {   //密码设置成功
                    mConfirmPinEnc = Base64.encodeToString(HexUtil.hexString2Bytes(outputBlock), Base64.NO_WRAP);
                    LogUtil.MiddAndTransI("ft_log_mNewKeyBoard", "pin encrypted");
                } else {                //密码设置失败
                    if (errorCode != SAFE_KEYBOARD_INPUT_NULL && errorCode != EXCEPTION) {   //错误信息不为密码长度不正确或安全键盘初始化异常，则显示原码信息
                        showToast(outputBlock+errorCode);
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
        // The reply reaches handleMsg, which passes the key string from msg.obj to both keyboards.
        OpenShield.getOpenShield().getPubKey(mContext, this, true, "open");
    }

    @Override
    public void handleMsg(Message msg) {
        switch (msg.what) {
            case SET_PUBKEY:        //设置公钥
                // Both keyboards receive the same key, and their return codes go only to the log.
                String pubKey = msg.obj.toString();
                int setPubkeyRet = mSetPinKeyBoard.setEncKey(pubKey);
                int comPubkeyRet = mConfirmPinKeyBoard.setEncKey(pubKey);
                LogUtil.MiddAndTransI("ft_log_", "setPubkeyRet:" + setPubkeyRet + "," + "comPubkeyRet:" + comPubkeyRet);
                break;
            case SET_PIN:           //设置PIN码
                // The session id from HttpUtils serves as the user id. The value returned by
                // key-pair generation is what gets signed, and the signed value is what makeCert
                // receives, so these three calls must stay in this order.
                String userId = HttpUtils.mSessionId;
                String sign = JointUtils.joinGenKeyPair(userId, mContext, this);                //生成密钥对
                sign = JointUtils.FTJoinSign(mContext, userId, this, sign, true);      //签名
                CertUtils.certUtils().makeCert(mContext, this, sign);    //生成证书
                break;
            case BIND_OTP_SUCCESS:  //OTP信息绑定成功
                // Finishing here removes this screen once the home screen opens, and the dialog is
                // closed afterwards.
                finish();                                                                       //结束当前界面
                startActivity(new Intent(SetPwdActivity.this, HomeActivity.class));   //进入到Home界面
                dismissDialog();                                                                //关闭对话框
                showToast("开通成功");
                break;
            case EXCEPTION:         //接收弹出异常信息
                // Shows the message text for the long duration and closes the progress dialog
                // opened on confirm.
                Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_LONG).show();
                dismissDialog();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPwd.clearFocus();
        mConfirmPwd.clearFocus();
    }
}
