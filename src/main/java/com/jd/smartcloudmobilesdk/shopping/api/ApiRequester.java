/*
 * Sends an open-platform call as a GET with callbacks on the main thread. The method name, JSON
 * parameters, app key, access token and millisecond timestamp go into the query, and the raw
 * answer goes to the callback.
 */
package com.jd.smartcloudmobilesdk.shopping.api;

import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.net.HttpApi;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.utils.TimeUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 开放平台接口请求：方法名、JSON参数、appKey、accessToken与时间戳，原样回调响应
 */
public final class ApiRequester {

    public static void request(String url, String method, String paramJson, ResponseCallback callback) {
        // A HashMap gives no fixed parameter order in the query, and a null key or token is sent
        // as the text "null".
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("method", method);
        params.put("param_json", paramJson);
        params.put("app_key", AppManager.getInstance().getAppKey());
        params.put("access_token", AppManager.getInstance().getAccessToken());
        params.put("timestamp", TimeUtils.now());
        HttpApi.getWithObjectParams(true, url, null, params, callback);
    }
}
