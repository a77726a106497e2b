/*
 * Wraps SharedPreferences with a generic put and get. Both use the default preferences when
 * profile is null and a private named file otherwise. A value written with put under a key can be
 * read back with get using a default of the same type.
 */
package com.jd.smartcloudmobilesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * SharedPreferences存储工具类
 */
public final class PrefsUtil {

    //类型可以为这5个：boolean、int、float、long、String
    /**
     * 存储数据。
     *
     * @param context 应用上下文
     * @param profile 可以为空，如果为空，则使用getDefaultSharedPreferences
     */
    public static <T> void put(Context context, String profile, String key, T value) {
        if(context==null){
            return ;
        }
        SharedPreferences prefs;
        if (profile == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }else {
            prefs = context.getSharedPreferences(profile, Context.MODE_PRIVATE);
        }
        if(prefs == null){
            return ;
        }
        // Only Boolean, String, Integer, Float and Long values are stored; any other type,
        // including null, is ignored silently. Each put commits its own edit with apply, which
        // writes asynchronously.
        if (value instanceof Boolean) {
            prefs.edit().putBoolean(key, (Boolean) value).apply();
        } else if (value instanceof String) {
            prefs.edit().putString(key, (String) value).apply();
        } else if (value instanceof Integer) {
            prefs.edit().putInt(key, (Integer) value).apply();
        } else if (value instanceof Float) {
            prefs.edit().putFloat(key, (Float) value).apply();
        } else if (value instanceof Long) {
            prefs.edit().putLong(key, (Long) value).apply();
        }
    }

    /**
     * 读取数据。
     *
     * @param context 应用程序的context。
     * @param profile 可以为空，如果为空，则使用getDefaultSharedPreferences 。
     * @param key 传入的键
     * @param defValue 找不到值时，返回的默认值。
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, String profile, String key, T defValue) {
        if(context==null){
            return defValue;
        }
        SharedPreferences prefs;
        if (profile == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }else {
            prefs = context.getSharedPreferences(profile, Context.MODE_PRIVATE);
        }
        if(prefs == null){
            return defValue;
        }
        // The stored value is taken from getAll, so the type of defValue does not select the
        // lookup.
        Map<String, ?> data = prefs.getAll();
        if (data == null) {
            return defValue;
        }
        if (data.get(key) == null) {
            return defValue;
        }
        // The cast is unchecked, so a value stored as another type, such as an Integer read with a
        // String default, fails with ClassCastException at the caller, not here.
        return (T) data.get(key);
    }
}
