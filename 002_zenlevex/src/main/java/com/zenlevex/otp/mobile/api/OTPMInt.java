/*
 * A mutable holder that lets a called method hand back an int through its argument.
 */
package com.zenlevex.otp.mobile.api;

/**
 * 整数出参
 */
public class OTPMInt {
    public int value;
}
