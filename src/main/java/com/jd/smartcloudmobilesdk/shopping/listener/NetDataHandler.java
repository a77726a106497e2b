package com.jd.smartcloudmobilesdk.shopping.listener;

/**
 * 用于网络数据回调
 */

public interface NetDataHandler {
    /**
     * 网络请求的数据通过这个回调回来。
     * @param requestCode 请求码，用于区分调用的接口。
     * @param object 随请求实体而定。
     * @param data 返回的数据。
     */
    void netDataCallback(int requestCode, Object object, Object data);
}
