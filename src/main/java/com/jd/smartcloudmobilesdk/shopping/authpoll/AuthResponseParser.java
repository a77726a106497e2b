/*
 * Turns raw JSON replies from the shopping and auth API calls into result beans. Each public
 * parser first looks for a method-specific response key. If that key is absent or empty, it falls
 * back to error_response and copies its zh_desc and numeric code. Otherwise it reads code,
 * errorMsg and data, either from a JSON-encoded result string decoded by unwrapResult or, for
 * activate-and-bind and add-to-cart, from the response object directly. Parse errors are printed
 * and swallowed, so every parser returns a bean, possibly with fields left unset. Two parsers also
 * write into the shared AppManager instance: the access token and the feed id.
 */
package com.jd.smartcloudmobilesdk.shopping.authpoll;

import android.text.TextUtils;

import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.shopping.bean.ActivateAndBindDeviceRecv;
import com.jd.smartcloudmobilesdk.shopping.bean.AddToCartRecv;
import com.jd.smartcloudmobilesdk.shopping.bean.AuthQrcodeRecv;
import com.jd.smartcloudmobilesdk.shopping.bean.AuthResultRecv;
import com.jd.smartcloudmobilesdk.shopping.bean.BindStatusRecv;
import com.jd.smartcloudmobilesdk.shopping.bean.SkuInfoRecv;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthResponseParser {

    public static String TAG = "AuthResponseParser";


    /**
     * 获取响应的数据段只需要解析result就可以了
     */
    private static JSONObject unwrapResult(String result) {
        // The response's result member holds a second JSON document as text, so it is read as a
        // string and parsed again. Starting from an empty object means a missing result, or any
        // parse failure, yields an empty JSONObject rather than null. Callers then simply find no
        // data in it.
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject response = new JSONObject(result);
            // 只获取result里的东西
            String allResult = response.getString("result");
            jsonObject = new JSONObject(allResult);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;

    }

    /**
     * response转BindStatusRecv
     */
    public static BindStatusRecv parseBindStatus(String result) {
        // The bean is created before parsing, so a malformed reply still returns an object; on a
        // JSONException its fields stay unset.
        BindStatusRecv bindStatusRecv = new BindStatusRecv();
        JSONObject responseJsonObject;
        try {
            responseJsonObject = new JSONObject(result);
            // 看一下response是什么哪个response
            String resString = responseJsonObject.optString("smart_api_checkTvBindStatus_response");
            // optString returns an empty string when the key is missing, so isEmpty selects the
            // error path both for a missing key and for an empty value.
            if (TextUtils.isEmpty(resString)) {
                //可以去error_response中去找错误
                JSONObject errorResponse = new JSONObject(result).optJSONObject("error_response");
                if (errorResponse != null) {
                    String errorMsg = errorResponse.optString("zh_desc");
                    // The error path re-parses the raw text and sets nothing when error_response
                    // is also missing. optInt gives 0 for a missing code, so the bean's code then
                    // becomes "0".
                    int errorCode = errorResponse.optInt("code");
                    bindStatusRecv.setCode(String.valueOf(errorCode));
                    bindStatusRecv.setErrorMsg(errorMsg);
                }
            } else {
                //对返回结果进行处理
                JSONObject dealRes = unwrapResult(resString);

                JSONObject data = dealRes.optJSONObject("data");
                // A missing data object reads as is_bind 0, as does a non-numeric is_bind through
                // optInt. Code and errorMsg are still copied from the unwrapped result either way.
                int isBind = data != null ? data.optInt("is_bind") : 0;
                String errorMsg = dealRes.optString("errorMsg");
                String code = dealRes.optString("code");
                bindStatusRecv.setIsBind(isBind);
                bindStatusRecv.setErrorMsg(errorMsg);
                bindStatusRecv.setCode(code);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bindStatusRecv;
    }

    public static AuthQrcodeRecv parseAuthQrcode(String result) {
        JSONObject responseJsonObject;
        AuthQrcodeRecv authQrcodeRecv = new AuthQrcodeRecv();
        try {
            responseJsonObject = new JSONObject(result);
            String qrcodeResponse = responseJsonObject.optString("jingdong_smart_api_auth_getqrcode_response");

            if (TextUtils.isEmpty(qrcodeResponse)) {
                //可以去error_response中去找错误
                JSONObject errorResponse = new JSONObject(result).optJSONObject("error_response");
                if (errorResponse != null) {
                    String errorMsg = errorResponse.optString("zh_desc");
                    int errorCode = errorResponse.optInt("code");
                    authQrcodeRecv.setCode(String.valueOf(errorCode));
                    authQrcodeRecv.setErrorMsg(errorMsg);
                }
            } else {
                JSONObject dealRes = unwrapResult(qrcodeResponse);

                // Unlike parseBindStatus, nothing is copied when data is missing, not even code
                // and errorMsg, which sit one level above data.
                JSONObject data = dealRes.optJSONObject("data");
                if (data != null) {
                    String authCode = data.optString("auth_code");
                    String expiresIn = data.optString("expires_in");
                    String errorMsg = dealRes.optString("errorMsg");
                    String code = dealRes.optString("code");
                    authQrcodeRecv.setAuthCode(authCode);
                    //如果传递的参数为空，下面的会抛异常。。
                    if (!TextUtils.isEmpty(expiresIn)) {
                        // expires_in is taken as seconds and turned into an absolute
                        // epoch-millisecond deadline; for example, expires_in "120" read at time T
                        // gives T + 120000.
                        authQrcodeRecv.setExpiresIn(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000);
                    }
                    authQrcodeRecv.setErrorMsg(errorMsg);
                    authQrcodeRecv.setCode(code);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return authQrcodeRecv;
    }

    public static AuthResultRecv parseAuthResult(String result) {
        JSONObject responseJsonObject;
        AuthResultRecv authResultRecv = new AuthResultRecv();
        try {
            responseJsonObject = new JSONObject(result);
            String authResultResponse = responseJsonObject.optString("jingdong_smart_api_auth_getresult_response");

            if (TextUtils.isEmpty(authResultResponse)) {
                //可以去error_response中去找错误
                JSONObject errorResponse = new JSONObject(result).optJSONObject("error_response");
                if (errorResponse != null) {
                    String errorMsg = errorResponse.optString("zh_desc");
                    int errorCode = errorResponse.optInt("code");
                    authResultRecv.setCode(String.valueOf(errorCode));
                    authResultRecv.setErrorMsg(errorMsg);
                }
            } else {
                JSONObject dealRes = unwrapResult(authResultResponse);

                JSONObject data = dealRes.optJSONObject("data");
                if (data != null) {
                    // Everything except the access token goes onto the bean. The token is written
                    // only to the shared AppManager instance, and only when data is present, so an
                    // error reply or a reply without data leaves the stored token as it was.
                    String accessToken = data.optString("access_token");
                    String expire = data.optString("expires_in");
                    String refreshToken = data.optString("refresh_token");
                    String time = data.optString("time");
                    String uid = data.optString("uid");
                    String userNick = data.optString("user_nick");
                    String avatar = data.optString("avatar");
                    String errorMsg = dealRes.optString("errorMsg");
                    String code = dealRes.optString("code");

                    authResultRecv.setErrorMsg(errorMsg);
                    authResultRecv.setCode(code);
                    authResultRecv.setExpiresIn(expire);
                    authResultRecv.setTime(time);
                    authResultRecv.setUid(uid);
                    authResultRecv.setUserNick(userNick);
                    authResultRecv.setAvatar(avatar);

                    //单独存放accessToken
                    AppManager.getInstance().setAccessToken(accessToken);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return authResultRecv;
    }

    public static ActivateAndBindDeviceRecv parseActivateAndBind(String result) {
        JSONObject responseJsonObject;
        ActivateAndBindDeviceRecv activateAndBindDeviceRecv = new ActivateAndBindDeviceRecv();
        try {
            responseJsonObject = new JSONObject(result);
            String resString = responseJsonObject.optString("jingdong_jcloud_smart_activateAndBindDevice_response");

            if (TextUtils.isEmpty(resString)) {
                //可以去error_response中去找错误
                JSONObject errorResponse = new JSONObject(result).optJSONObject("error_response");
                if (errorResponse != null) {
                    String errorMsg = errorResponse.optString("zh_desc");
                    int errorCode = errorResponse.optInt("code");
                    activateAndBindDeviceRecv.setCode(String.valueOf(errorCode));
                    activateAndBindDeviceRecv.setErrorMsg(errorMsg);
                }
            } else {
                // This response is a plain JSON object rather than a result string, so it is read
                // directly with getJSONObject instead of through unwrapResult. Its data.status and
                // data.msg fields fill the bean's code and errorMsg.
                JSONObject activateResponse = responseJsonObject.getJSONObject("jingdong_jcloud_smart_activateAndBindDevice_response");

                JSONObject data = activateResponse.optJSONObject("data");
                if (data != null) {
                    JSONObject bindResult = data.optJSONObject("result");
                    // Key, time and feed id are copied only when data.result exists, and the feed
                    // id is also pushed into the shared AppManager instance. Status and msg are
                    // still read when result is absent.
                    if (bindResult != null) {
                        String serverTime = bindResult.optString("server_time");
                        String accessKey = bindResult.optString("access_key");
                        String feedId = bindResult.optString("feed_id");
                        activateAndBindDeviceRecv.setAccessKey(accessKey);
                        activateAndBindDeviceRecv.setServerTime(serverTime);
                        activateAndBindDeviceRecv.setFeedId(feedId);
                        AppManager.getInstance().setFeedId(feedId);
                    }
                    String code = data.optString("status");
                    String errorMsg = data.optString("msg");

                    activateAndBindDeviceRecv.setCode(code);
                    activateAndBindDeviceRecv.setErrorMsg(errorMsg);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return activateAndBindDeviceRecv;
    }

    public static AddToCartRecv parseAddToCart(String result) {
        JSONObject responseJsonObject;
        AddToCartRecv addToCartRecv = new AddToCartRecv();
        try {
            responseJsonObject = new JSONObject(result);
            String addToCartResponse = responseJsonObject.optString("smart_api_addToCart_response");

            if (TextUtils.isEmpty(addToCartResponse)) {
                //可以去error_response中去找错误
                JSONObject errorResponse = new JSONObject(result).optJSONObject("error_response");
                if (errorResponse != null) {
                    String errorMsg = errorResponse.optString("zh_desc");
                    int errorCode = errorResponse.optInt("code");
                    addToCartRecv.setCode(String.valueOf(errorCode));
                    addToCartRecv.setErrorMsg(errorMsg);
                }
            } else {
                // Decodes the nested result string inline. Unlike unwrapResult, a missing or
                // malformed result throws here, and the outer catch then leaves code and errorMsg
                // unset.
                JSONObject addToCartJsonObject = responseJsonObject.getJSONObject("smart_api_addToCart_response");
                String backRes = addToCartJsonObject.getString("result");
                JSONObject resultJsonObject = new JSONObject(backRes);

                String errorMsg = resultJsonObject.optString("errorMsg");
                String code = resultJsonObject.optString("code");

                addToCartRecv.setCode(code);
                addToCartRecv.setErrorMsg(errorMsg);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return addToCartRecv;
    }

    public static SkuInfoRecv parseSkuInfo(String result) {
        JSONObject responseJsonObject;
        SkuInfoRecv skuInfoRecv = new SkuInfoRecv();
        try {
            responseJsonObject = new JSONObject(result);
            String skuInfoResponse = responseJsonObject.optString("smart_api_getSkuInfo_response");

            if (TextUtils.isEmpty(skuInfoResponse)) {
                //可以去error_response中去找错误
                JSONObject errorResponse = new JSONObject(result).optJSONObject("error_response");
                if (errorResponse != null) {
                    String errorMsg = errorResponse.optString("zh_desc");
                    int errorCode = errorResponse.optInt("code");
                    skuInfoRecv.setCode(String.valueOf(errorCode));
                    skuInfoRecv.setErrorMsg(errorMsg);
                }
            } else {
                // getJSONObject throws when data is missing, so in that case the outer catch
                // returns the bean with no fields set, including code.
                JSONObject dealRes = unwrapResult(responseJsonObject.getString("smart_api_getSkuInfo_response"));
                JSONObject data = dealRes.getJSONObject("data");
                if (data != null) {
                    String skuImg = data.optString("sku_img");
                    String skuPrice = data.optString("sku_price");
                    String skuName = data.optString("sku_name");
                    String errorMsg = dealRes.optString("errorMsg");
                    String code = dealRes.optString("code");

                    skuInfoRecv.setSkuImg(skuImg);
                    skuInfoRecv.setSkuPrice(skuPrice);
                    skuInfoRecv.setSkuName(skuName);
                    skuInfoRecv.setErrorMsg(errorMsg);
                    skuInfoRecv.setCode(code);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return skuInfoRecv;
    }
}
