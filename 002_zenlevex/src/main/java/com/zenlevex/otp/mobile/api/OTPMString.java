/*
 * A mutable holder that lets a called method hand back a String through its argument.
 */
package com.zenlevex.otp.mobile.api;

/**
 * 字符串出参
 */
public class OTPMString {
    public String value;
}
