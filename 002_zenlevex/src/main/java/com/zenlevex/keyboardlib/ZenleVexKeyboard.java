/*
 * Replaces the system keyboard for one EditText with a popup of digit keys. Focus or a click shows
 * the popup, and losing focus or pressing done hides it. The digits stay in mDigits while the
 * field shows one mask character per digit. Finishing reports one result to the callback: empty
 * input, no usable key, or the PIN encrypted with RSA PKCS#1 and hex-encoded. mDigits is not
 * cleared when input finishes, so reopening the keyboard continues the earlier entry. The popup is
 * built on the first show and then reused.
 */
package com.zenlevex.keyboardlib;

import android.content.Context;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zenlevex.keyboardlib.widget.HexUtil;
import com.zenlevex.keyboardlib.widget.LogUtil2;
import com.zenlevex.keyboardlib.widget.PopupWindowHook;
import com.zenlevex.keyboardlib.widget.TextViewUtil;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;

/**
 * 安全数字键盘：代替系统键盘接管输入框，输入框里只写掩码，数字留在键盘内，
 * 输入结束时把 PIN 用公钥加密后交给回调。键盘窗口禁止截屏。
 */
public class ZenleVexKeyboard {
    private static final String TAG = "ZenleVexKeyboard";
    private static final int SAFE_KEYBOARD_SUCCESS = 0;
    private static final int SAFE_KEYBOARD_INPUT_NULL = 3;
    /**
     * -1 covers both a missing key and a failed encryption.
     */
    private static final int SAFE_KEYBOARD_KEY_ERROR = -1;
    private static final char MASK = '*';
    private static final int KEY_TEXT_SIZE = 22;
    private static final String KEY_DEL = "删除";
    private static final String KEY_DONE = "完成";

    private final EditText mEditText;
    private final int mMaxLength;
    private final boolean mRandomKey;
    private final FTKeyBoardCallback mCallback;
    /**
     * The plain digits are kept only here; the EditText receives mask characters.
     */
    private final StringBuilder mDigits = new StringBuilder();
    /**
     * volatile, so a key set from another thread is seen by finishInput. null means there is no
     * usable key.
     */
    private volatile PublicKey mEncKey;
    private PopupWindow mPopupWindow;

    /**
     * @param editText 接管的输入框
     * @param maxLength 最大位数，输满即结束输入
     * @param randomKey 是否打乱数字键的位置
     * @param callback 键盘回调
     */
    public ZenleVexKeyboard(EditText editText, int maxLength, boolean randomKey, FTKeyBoardCallback callback) {
        mEditText = editText;
        mMaxLength = maxLength;
        mRandomKey = randomKey;
        mCallback = callback;
        // Keeps the system keyboard from appearing when the field gains focus.
        mEditText.setShowSoftInputOnFocus(false);
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus also finishes input, so moving to another field produces an
                // onResult.
                if (hasFocus) {
                    show();
                } else {
                    finishInput();
                }
            }
        });
        mEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show();
            }
        });
    }

    /**
     * 设置加密公钥
     * @param pubKey Base64 编码的 X.509 RSA 公钥
     * @return 0 成功，否则为 SAFE_KEYBOARD_KEY_ERROR
     */
    public int setEncKey(String pubKey) {
        try {
            // Expects the Base64 of X.509-encoded RSA public key bytes. Any decode or parse error
            // lands in the catch.
            mEncKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(pubKey, Base64.NO_WRAP)));
            return SAFE_KEYBOARD_SUCCESS;
        } catch (Exception e) {
            LogUtil2.logError(TAG, "setEncKey:" + e);
            // A failed set drops any earlier key, so later input reports -1 instead of using the
            // old key.
            mEncKey = null;
            return SAFE_KEYBOARD_KEY_ERROR;
        }
    }

    private void show() {
        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow(createKeys(mEditText.getContext()), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            PopupWindowHook.create().hookWindowManager(mPopupWindow);
        }
        // Showing a popup that is already visible is ignored, so onState(true) fires once per
        // opening.
        if (!mPopupWindow.isShowing()) {
            mPopupWindow.showAtLocation(mEditText.getRootView(), Gravity.BOTTOM, 0, 0);
            mCallback.onState(mDigits.length(), true);
        }
    }

    private View createKeys(Context context) {
        // Ten digits, shuffled only when mRandomKey is set. Delete and done are then added, giving
        // 12 keys in four rows of three.
        List<String> digits = new ArrayList<>(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"));
        if (mRandomKey) {
            Collections.shuffle(digits);
        }
        // Unshuffled, the list becomes 1 to 9, delete, 0, done, so the bottom row is delete, 0,
        // done.
        digits.add(9, KEY_DEL);
        digits.add(KEY_DONE);
        LinearLayout keys = new LinearLayout(context);
        keys.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < digits.size(); i++) {
            // A new row starts at indexes 0, 3, 6 and 9, so row is set before its first use.
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                keys.addView(row);
            }
            final String label = digits.get(i);
            Button key = new Button(context);
            key.setText(label);
            TextViewUtil.setScaledTextSize(context, key, KEY_TEXT_SIZE);
            key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKey(label);
                }
            });
            // Zero width with weight 1 gives each key an equal third of its row.
            row.addView(key, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        return keys;
    }

    private void onKey(String label) {
        if (KEY_DONE.equals(label)) {
            finishInput();
        } else if (KEY_DEL.equals(label)) {
            // Delete on an empty entry does nothing and triggers no callback.
            if (mDigits.length() > 0) {
                mDigits.deleteCharAt(mDigits.length() - 1);
                showMask();
                mCallback.onDelClick(mDigits.length(), mMaxLength);
            }
        } else if (mDigits.length() < mMaxLength) {
            mDigits.append(label);
            showMask();
            mCallback.onKeyClick(mDigits.length(), mMaxLength, MASK);
            // Reaching the maximum finishes at once. For example, the sixth digit of a six-digit
            // PIN is encrypted and reported without pressing done.
            if (mDigits.length() == mMaxLength) {
                finishInput();
            }
        }
    }

    private void showMask() {
        // One mask character per digit, with the cursor placed at the end. This replaces any other
        // text in the field.
        char[] mask = new char[mDigits.length()];
        Arrays.fill(mask, MASK);
        mEditText.setText(new String(mask));
        mEditText.setSelection(mask.length);
    }

    /**
     * 收起键盘并交出结果
     */
    private void finishInput() {
        // Runs only while the popup is showing, so a focus loss after done does not report a
        // second result.
        if (mPopupWindow == null || !mPopupWindow.isShowing()) {
            return;
        }
        mPopupWindow.dismiss();
        mCallback.onState(mDigits.length(), false);
        int pinLen = mDigits.length();
        // The key is read once, so the null check and the encryption use the same key.
        PublicKey key = mEncKey;
        if (pinLen == 0) {
            mCallback.onResult(SAFE_KEYBOARD_INPUT_NULL, "", 0);
        } else if (key == null) {
            mCallback.onResult(SAFE_KEYBOARD_KEY_ERROR, "", pinLen);
        } else {
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                // Digits encode as one byte each. A 2048-bit key yields 256 ciphertext bytes,
                // which become 512 hex characters.
                mCallback.onResult(SAFE_KEYBOARD_SUCCESS, HexUtil.bytes2HexString(cipher.doFinal(mDigits.toString().getBytes())), pinLen);
            } catch (Exception e) {
                LogUtil2.logError(TAG, "encrypt:" + e);
                mCallback.onResult(SAFE_KEYBOARD_KEY_ERROR, "", pinLen);
            }
        }
    }
}
