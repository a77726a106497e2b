/*
 * Converts byte arrays to uppercase hex text and back, two characters per byte; fromHexString only
 * recognises uppercase digits.
 */
package com.jd.smartcloudmobilesdk.utils;

import android.text.TextUtils;

/**
 * 按照十六进制编码或者解码
 */

public final class HexUtil {
    /** * 将字节数组转换为十六进制字符串 */
    public static String toHexString(byte[] buf) {
        StringBuilder builder = new StringBuilder();
        if (buf != null && buf.length > 0) {
            for (byte bt : buf) {
                // Masking with 0xff makes negative bytes positive, and a zero is prepended for
                // one-digit values: -1 gives "FF" and 10 gives "0A".
                String s = Integer.toHexString(bt & 0xff);
                if (s.length() < 2) {
                    builder.append(0);
                }
                builder.append(s.toUpperCase());
            }
        }
        return builder.toString();
    }

    /** * 将十六进制字符串转换成字节数组 */
    public static byte[] fromHexString(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        // An odd-length input drops its last character: "0A1" gives the single byte 0x0A.
        byte[] buf = new byte[str.length() / 2];
        char[] arr = str.toCharArray();
        int size = arr.length;
        for (int n = 0; n < size / 2; n++) {
            buf[n] = (byte) (((byte) "0123456789ABCDEF".indexOf(arr[n * 2]) << 4) |
                    (byte) ("0123456789ABCDEF".indexOf(arr[n * 2 + 1])));
        }
        return buf;
    }
}
