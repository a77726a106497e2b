/*
 * Static shortcuts over HttpApi for app requests. The GET and POST overloads all pass isUIContext
 * as true and differ only in whether they send nothing, a raw body or a parameter map. downLoad
 * checks the validated flag first; when it is false, it sends a validation request carrying an
 * HttpApi.HttpCallback built from the download arguments instead of calling HttpApi.download.
 */
package com.jd.smartcloudmobilesdk.net;

import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.validation.AppValidator;

import java.util.Map;

public class NetManager {

    public static void get(String action, ResponseCallback callback) {
        boolean isUIContext = true;
        HttpApi.getWithBody(isUIContext, action, null, "", callback);
    }

    public static void get(String action, Map<String, Object> params, ResponseCallback callback) {
        boolean isUIContext = true;
        HttpApi.getWithObjectParams(isUIContext, action, null, params, callback);
    }

    public static void post(String action, ResponseCallback callback) {
        boolean isUIContext = true;
        HttpApi.postWithBody(isUIContext, action, "", callback);
    }

    public static void post(String action, String body, ResponseCallback callback) {
        boolean isUIContext = true;
        HttpApi.postWithBody(isUIContext, action, body, callback);
    }

    public static void post(String action, Map<String, Object> params, ResponseCallback callback) {
        boolean isUIContext = true;
        HttpApi.postWithParams(isUIContext, action, params, callback);
    }

    /**
     * Downloads go straight to HttpApi.download with the "DOWN" tag only once the validated flag
     * is true.
     */
    public static void downLoad(String url, String saveDir, String fileName, ResponseCallback download) {
        if (!AppManager.getInstance().isValidated()) {
            AppValidator.requestValidation(
                    new HttpApi.HttpCallback(url,saveDir,fileName,download));
        }else{
            HttpApi.download("DOWN",url, saveDir, fileName, download);
        }
    }

}
