/*
 * Checks the app key with the validation service and records the outcome in AppManager.
 * validateApp sends a request only while the stored flag is false. It persists true for a response
 * code of 200 and false for any other code. requestValidation builds the signed query and lets
 * callers supply their own callback, as NetManager.downLoad does.
 */
package com.jd.smartcloudmobilesdk.validation;

import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.net.HttpApi;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.utils.TimeUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppValidator {
    public static void validateApp() {
        // A network failure or an unparsable body leaves the flag as it was, so the next
        // validateApp call tries again.
        if (!AppManager.getInstance().isValidated()) {
            requestValidation(new ResponseCallback() {
                @Override
                public void onSuccess(String responseInfo) {
                    try {
                        JSONObject result = new JSONObject(responseInfo);
                        int code = result.optInt("code");
                        if (code == 200) {
                            AppManager.getInstance().setValidated(true);
                        } else {
                            AppManager.getInstance().setValidated(false);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String responseInfo) {
                }
            });
        }
    }

    public static void requestValidation(ResponseCallback callback) {
        Map<String, Object> params = new HashMap<String, Object>();

        // One timestamp feeds the sent value, the identity and the signature, so all three agree.
        String timestamp = TimeUtils.now();
        params.put("timestamp", timestamp);
        params.put("client_id", AppManager.getInstance().getAppKey());
        params.put("identity", AppManager.getInstance().getAuthIdentity(timestamp));
        params.put("signature", AppManager.getInstance().getAuthSignature(timestamp));
        new StringBuilder("AppKey=").append(AppManager.getInstance().getAppKey());
        new StringBuilder("Signature=").append(AppManager.getInstance().getAuthSignature(timestamp));
        HttpApi.getWithObjectParams(false, "https://api.vendor.example/validate/validateApp", null, params, callback);
    }
}
