/*
 * Builds random strings from 62 letters and digits using one shared SecureRandom. Each character
 * is picked independently, so repeats can occur.
 */
package com.zenlevex.key.utils;

import java.security.SecureRandom;

/**
 * 随机串工具
 */
public class StringUtils {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 获取16位随机串
     */
    public static String getNonceStr() {
        return nonce(16);
    }

    /**
     * 获取15位随机串
     */
    public static String getNonce15Str() {
        return nonce(15);
    }

    /**
     * nextInt(62) yields 0 to 61, which always indexes inside CHARS. A length of 0 returns an
     * empty string.
     */
    private static String nonce(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
