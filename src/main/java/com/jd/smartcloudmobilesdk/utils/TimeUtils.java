/*
 * Returns the current epoch time in milliseconds as decimal text; ApiRequester sends it as the
 * timestamp.
 */
package com.jd.smartcloudmobilesdk.utils;

/**
 * 时间工具类
 */
public final class TimeUtils {

    /**
     * 当前时间的毫秒数
     */
    public static String now() {
        return String.valueOf(System.currentTimeMillis());
    }
}
