/*
 * Holds two build switches and the string keys for token, feed and device fields. IS_DEVELOP feeds
 * JLog.isDebug, so setting it true turns on every JLog level method.
 */
package com.jd.smartcloudmobilesdk.utils;

public class Constant {

    /** 是否是内网环境 */
    public static final boolean IS_INNER = false;

    /** 是否为开发阶段 */
    public static final boolean IS_DEVELOP = false;

    /**  token */
    public static final String KEY_TOKEN = "token";
    /**  feedId */
    public static final String KEY_FEED_ID = "feed_id";
    /**  deviceId */
    public static final String KEY_DEVICE_ID = "device_id";
    /**  mac */
    public static final String KEY_DEVICE_MAC = "device_mac";
    /**  deviceType */
    public static final String KEY_DEVICE_TYPE = "device_type";
    /**   productUuid */
    public static final String KEY_PRODUCT_UUID = "product_uuid";
}
