package com.zenlevex.keyboardlib;

/**
 * 安全键盘回调
 */
public interface FTKeyBoardCallback {

    /**
     * 按下数字键
     * @param length 当前已输入位数
     * @param maxLength 最大位数
     * @param mask 写入输入框的掩码字符
     */
    void onKeyClick(int length, int maxLength, char mask);

    /**
     * 按下删除键
     */
    void onDelClick(int length, int maxLength);

    /**
     * 输入结束
     * @param errorCode 0 成功，3 未输入，-1 没有可用的公钥
     * @param outputBlock 成功时为 PIN 的 RSA 密文（十六进制），否则为提示信息
     * @param nPinLen 输入的位数
     */
    void onResult(int errorCode, String outputBlock, int nPinLen);

    /**
     * 键盘显示或隐藏
     */
    void onState(int length, boolean isShowing);
}
