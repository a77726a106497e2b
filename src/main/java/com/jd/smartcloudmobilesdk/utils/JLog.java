/*
 * Gates all Android log output behind flags fixed at class load. The v, d, i, w and e methods
 * print only when Constant.IS_DEVELOP is true. The o methods print at debug level only when that
 * holds and isOpenDebug was also true.
 */
package com.jd.smartcloudmobilesdk.utils;

import android.util.Log;

/**
 * 用于统一管理sdk中的输出打印日志<br>
 * 提供v（VERBOSE），d（DEBUG），i（INFO），w（WARN），e（ERROR）方法
 */
public class JLog {

    private static final String TAG = "JDSmartSDK";

    /** 是否开启debug */
    public static boolean isOpenDebug = false;

    /** 单独用于sdk的内部debug */
    public static final boolean isDebug = Constant.IS_DEVELOP;

    private static final boolean V = isDebug;

    private static final boolean D = isDebug;

    private static final boolean I = isDebug;

    private static final boolean W = isDebug;

    private static final boolean E = isDebug;

    /**
     * With IS_DEVELOP false, every level flag is false, so O is false and all o output is off
     * regardless of isOpenDebug.
     */
    private static final boolean O = (V || D || I || W || E) && isOpenDebug;

    public static void v(String tag, String msg){
        if(V){
            Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg,Throwable tr){
        if(V){
            Log.v(tag, msg, tr);
        }
    }

    public static void d(String tag, String msg){
        if(D){
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg,Throwable tr){
        if(D){
            Log.d(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg){
        if(I){
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg,Throwable tr){
        if(I){
            Log.i(tag, msg, tr);
        }
    }

    public static void w(String tag, String msg){
        if(W){
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg,Throwable tr){
        if(W){
            Log.w(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg){
        if(E){
            Log.e(tag, msg);
        }
    }

    public static void e(Throwable tr){
        if(E){
            // Logs under the shared TAG with an empty message.
            Log.e(TAG, "", tr);
        }
    }

    public static void e(String tag, String msg,Throwable tr){
        if(E){
            Log.e(tag, msg, tr);
        }
    }

    //功能调试专用，当前为debug时，打印msg
    public static void o(String msg){
        o(TAG, msg);
    }

    public static void o(String tag, String msg){
        if (!O) {
            return;
        }
        // Concatenating with "" turns a null msg into the text "null" instead of passing null to
        // Log.
        Log.d(tag, "" + msg);
    }

    public static void o(Throwable tr){
        if (!O) {
            return;
        }
        if(tr!=null){
            tr.printStackTrace();
        }
    }

    public static void o(String tag, String msg,Throwable tr){
        if (!O) {
            return;
        }
        Log.d(tag, "" + msg, tr);
    }
}
