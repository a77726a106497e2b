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

    public static String TAG = "ModleTransformUtil";


    /**
     * 获取响应的数据段只需要解析result就可以了
     */
    private static JSONObject unwrapResult(String result) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject response = new JSONObject(result);
            // 只获取result里的东西
            String allResult = response.getString("result");
            jsonObject = new JSONObject(allResult);

        } catch (JSONException e2) {
            new StringBuilder("getResponseResult:").append(e2.getMessage());
            e2.printStackTrace();
        }
        return jsonObject;

    }

    /**
     * response转BindStatusRecv
     */
    public static BindStatusRecv parseBindStatus(String result) {
        BindStatusRecv bindStatusRecv = new BindStatusRecv();
        JSONObject responseJsonObject;
        try {
            responseJsonObject = new JSONObject(result);
            // 看一下response是什么哪个response
            String resString = responseJsonObject.optString("smart_api_checkTvBindStatus_response");
            if (TextUtils.isEmpty(resString)) {
                //可以去error_response中去找错误
                JSONObject error_res = new JSONObject(result).optJSONObject("error_response");
                if (error_res != null) {
                    String errorMsg = error_res.optString("zh_desc");
                    int errorCode = error_res.optInt("code");
                    bindStatusRecv.setCode(String.valueOf(errorCode));
                    bindStatusRecv.setErrorMsg(errorMsg);
                }
            } else {
                //对返回结果进行处理
                JSONObject dealRes = unwrapResult(resString);

                JSONObject isBind = dealRes.optJSONObject("data");
                int result2 = isBind != null ? isBind.optInt("is_bind") : 0;
                String errorMsg = dealRes.optString("errorMsg");
                String code = dealRes.optString("code");
                bindStatusRecv.setIsBind(result2);
                bindStatusRecv.setErrorMsg(errorMsg);
                bindStatusRecv.setCode(code);
            }

        } catch (JSONException e2) {
            new StringBuilder("response2BindStatusRecv:").append(e2.getMessage());
            e2.printStackTrace();
        }
        return bindStatusRecv;
    }

    public static AuthQrcodeRecv parseAuthQrcode(String result) {
        JSONObject responseJsonObject;
        AuthQrcodeRecv authQrcodeRecv = new AuthQrcodeRecv();
        try {
            responseJsonObject = new JSONObject(result);
            String auth_qrcode_response = responseJsonObject.optString("jingdong_smart_api_auth_getqrcode_response");

            if (TextUtils.isEmpty(auth_qrcode_response)) {
                //可以去error_response中去找错误
                JSONObject error_res = new JSONObject(result).optJSONObject("error_response");
                if (error_res != null) {
                    String errorMsg = error_res.optString("zh_desc");
                    int errorCode = error_res.optInt("code");
                    authQrcodeRecv.setCode(String.valueOf(errorCode));
                    authQrcodeRecv.setErrorMsg(errorMsg);
                }
            } else {
                JSONObject dealRes = unwrapResult(auth_qrcode_response);

                JSONObject object = dealRes.optJSONObject("data");
                if (object != null) {
                    String authCode = object.optString("auth_code");
                    String expiresIn = object.optString("expires_in");
                    String errorMsg = dealRes.optString("errorMsg");
                    String code = dealRes.optString("code");
                    authQrcodeRecv.setAuthCode(authCode);
                    //如果传递的参数为空，下面的会抛异常。。
                    if (!TextUtils.isEmpty(expiresIn)) {
                        authQrcodeRecv.setExpiresIn(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000);
                    }
                    authQrcodeRecv.setErrorMsg(errorMsg);
                    authQrcodeRecv.setCode(code);
                }
            }

        } catch (JSONException e2) {
            new StringBuilder("response2AuthQrcodeRecv:").append(e2.getMessage());
            e2.printStackTrace();
        }
        return authQrcodeRecv;
    }

    public static AuthResultRecv parseAuthResult(String result) {
        JSONObject responseJsonObject;
        AuthResultRecv authResultRecv = new AuthResultRecv();
        try {
            responseJsonObject = new JSONObject(result);
            String auth_result_response = responseJsonObject.optString("jingdong_smart_api_auth_getresult_response");

            if (TextUtils.isEmpty(auth_result_response)) {
                //可以去error_response中去找错误
                JSONObject error_res = new JSONObject(result).optJSONObject("error_response");
                if (error_res != null) {
                    String errorMsg = error_res.optString("zh_desc");
                    int errorCode = error_res.optInt("code");
                    authResultRecv.setCode(String.valueOf(errorCode));
                    authResultRecv.setErrorMsg(errorMsg);
                }
            } else {
                JSONObject dealRes = unwrapResult(auth_result_response);

                JSONObject object = dealRes.optJSONObject("data");
                if (object != null) {
                    String accessToken = object.optString("access_token");
                    String expire = object.optString("expires_in");
                    String refreshToken = object.optString("refresh_token");
                    String time = object.optString("time");
                    String uid = object.optString("uid");
                    String userNick = object.optString("user_nick");
                    String avatar = object.optString("avatar");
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

        } catch (JSONException e2) {
            new StringBuilder("response2AuthResultRecv:").append(e2.getMessage());
            e2.printStackTrace();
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
                JSONObject error_res = new JSONObject(result).optJSONObject("error_response");
                if (error_res != null) {
                    String errorMsg = error_res.optString("zh_desc");
                    int errorCode = error_res.optInt("code");
                    activateAndBindDeviceRecv.setCode(String.valueOf(errorCode));
                    activateAndBindDeviceRecv.setErrorMsg(errorMsg);
                }
            } else {
                JSONObject activateResponse = responseJsonObject.getJSONObject("jingdong_jcloud_smart_activateAndBindDevice_response");

                JSONObject data = activateResponse.optJSONObject("data");
                if (data != null) {
                    JSONObject result2 = data.optJSONObject("result");
                    if (result2 != null) {
                        String serverTime = result2.optString("server_time");
                        String accessKey = result2.optString("access_key");
                        String feedId = result2.optString("feed_id");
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
            new StringBuilder("response2ActivateAndBindRecv:").append(e.getMessage());
            e.printStackTrace();
        }
        return activateAndBindDeviceRecv;
    }

    public static AddToCartRecv parseAddToCart(String result) {
        JSONObject responseJsonObject;
        AddToCartRecv addToCartRecv = new AddToCartRecv();
        try {
            responseJsonObject = new JSONObject(result);
            String showVoiceResponse = responseJsonObject.optString("smart_api_addToCart_response");

            if (TextUtils.isEmpty(showVoiceResponse)) {
                //可以去error_response中去找错误
                JSONObject error_res = new JSONObject(result).optJSONObject("error_response");
                if (error_res != null) {
                    String errorMsg = error_res.optString("zh_desc");
                    int errorCode = error_res.optInt("code");
                    addToCartRecv.setCode(String.valueOf(errorCode));
                    addToCartRecv.setErrorMsg(errorMsg);
                }
            } else {
                JSONObject showVoiceJsonObject = responseJsonObject.getJSONObject("smart_api_addToCart_response");
                String backRes = showVoiceJsonObject.getString("result");
                JSONObject result2JsonObject = new JSONObject(backRes);

                String errorMsg = result2JsonObject.optString("errorMsg");
                String code = result2JsonObject.optString("code");

                addToCartRecv.setCode(code);
                addToCartRecv.setErrorMsg(errorMsg);
            }

        } catch (JSONException e) {
            new StringBuilder("response2AddToCartRecv:").append(e.getMessage());
            e.printStackTrace();
        }
        return addToCartRecv;
    }

    public static SkuInfoRecv parseSkuInfo(String result) {
        JSONObject responseJsonObject;
        SkuInfoRecv skuInfoRecv = new SkuInfoRecv();
        try {
            responseJsonObject = new JSONObject(result);
            String showVoiceResponse = responseJsonObject.optString("smart_api_getSkuInfo_response");

            if (TextUtils.isEmpty(showVoiceResponse)) {
                //可以去error_response中去找错误
                JSONObject error_res = new JSONObject(result).optJSONObject("error_response");
                if (error_res != null) {
                    String errorMsg = error_res.optString("zh_desc");
                    int errorCode = error_res.optInt("code");
                    skuInfoRecv.setCode(String.valueOf(errorCode));
                    skuInfoRecv.setErrorMsg(errorMsg);
                }
            } else {
                JSONObject dealRes = unwrapResult(responseJsonObject.getString("smart_api_getSkuInfo_response"));
                JSONObject object = dealRes.getJSONObject("data");
                if (object != null) {
                    String sku_img = object.optString("sku_img");
                    String sku_price = object.optString("sku_price");
                    String sku_name = object.optString("sku_name");
                    String errorMsg = dealRes.optString("errorMsg");
                    String code = dealRes.optString("code");

                    skuInfoRecv.setSkuImg(sku_img);
                    skuInfoRecv.setSkuPrice(sku_price);
                    skuInfoRecv.setSkuName(sku_name);
                    skuInfoRecv.setErrorMsg(errorMsg);
                    skuInfoRecv.setCode(code);
                }
            }

        } catch (JSONException e) {
            new StringBuilder("response2SkuInfoRecv:").append(e.getMessage());
            e.printStackTrace();
        }
        return skuInfoRecv;
    }
}
