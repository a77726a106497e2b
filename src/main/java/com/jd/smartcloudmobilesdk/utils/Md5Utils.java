/*
 * Gives the MD5 of a string's UTF-8 bytes as lowercase hex text.
 */
package com.jd.smartcloudmobilesdk.utils;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * MD5摘要工具类
 */
public final class Md5Utils {

    /**
     * 字符串UTF-8字节的MD5，小写十六进制
     */
    public static String md5Hex(String content) {
        // Any exception, including one from a null content, is printed and gives "" rather than
        // null. Locale.US keeps the lowercasing free of locale-specific rules.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return HexUtil.toHexString(digest.digest(content.getBytes("UTF-8"))).toLowerCase(Locale.US);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
