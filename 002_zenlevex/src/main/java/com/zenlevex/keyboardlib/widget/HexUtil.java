/*
 * Converts between bytes and uppercase hex, two characters per byte.
 */
package com.zenlevex.keyboardlib.widget;

/**
 * 十六进制串与字节数组互转
 */
public class HexUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static byte[] hexString2Bytes(String hex) {
        // An odd length drops the last character, and a non-hex pair throws NumberFormatException.
        // For example, "FF" parses to 255 and is cast to byte -1.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String bytes2HexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask after the shift removes sign extension: byte -1 (0xFF) gives index 15 for
            // both halves, so the output is "FF".
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0x0F];
            chars[2 * i + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }
}
