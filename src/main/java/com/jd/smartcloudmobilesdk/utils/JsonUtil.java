/*
 * Turns a string-keyed map into the text of one flat JSON object, one property per entry.
 */
package com.jd.smartcloudmobilesdk.utils;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON工具类
 */

public final class JsonUtil {
    /**
     * 将键值对转为JSON字符串
     */
    public static String mapToJson(Map<String, Object> data) {
        // A null map gives "", and if any put throws JSONException, the result stays "" rather
        // than a partial object.
        String result = "";
        try {
            if (data != null) {
                JSONObject jsonObj = new JSONObject();
                Iterator<Map.Entry<String, Object>> iter = data.entrySet().iterator();
                Map.Entry<String, Object> entry;
                while (iter.hasNext()) {
                    entry = iter.next();
                    jsonObj.put(entry.getKey(), entry.getValue());
                }
                result = jsonObj.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
