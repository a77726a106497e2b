/*
 * Collects static helpers used across the SDK: checking server JSON replies for status "0",
 * reading and writing whole files as UTF-8 text, choosing a cache directory, and querying
 * connectivity. File writes go through saveStreamToFile, which creates parent folders and pipes
 * the stream through copyStream. File reads join lines without separators. The Wi-Fi check reads
 * the context held by the JDSmartSDK singleton, while the other context-based methods take it as
 * an argument.
 */
package com.jd.smartcloudmobilesdk.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.jd.smartcloudmobilesdk.init.JDSmartSDK;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {

    public static boolean isSuccess(String json){
        try {
            JSONObject obj = new JSONObject(json);
            // optString turns a numeric status into text, so both "status":0 and "status":"0"
            // count as success; unparsable JSON is logged and returns false.
            String status = obj.optString("status");
            if("0".equals(status)){
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isSuccessWithToast(Context context, String json){
        try {
            JSONObject obj = new JSONObject(json);
            String status = obj.optString("status");
            if("0".equals(status)){
                return true;
            }else {
                // The error field holds JSON as a string, so it is parsed a second time; an empty
                // value or the text "null" ends without a toast.
                String error = obj.optString("error");
                if(TextUtils.isEmpty(error)||error.equals("null")){
                    return false;
                }
                JSONObject errorObj=new JSONObject(error);
                String errorInfo=errorObj.optString("errorInfo");
                // Every non-success path returns false; the toast only reports errorInfo to the
                // user.
                if(!TextUtils.isEmpty(errorInfo))
                Toast.makeText(context,errorInfo , Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    public static String loadStringFromFile(String filename) throws IOException {
        return getStringFromInputStream(new FileInputStream(filename));
    }

    private static String getStringFromInputStream(InputStream is){
        return getStringFromInputStream(is, "UTF-8");
    }

    private static String getStringFromInputStream(InputStream is, String charsetName){
        if(is!=null){
            String line;
            StringBuffer buffer = new StringBuffer();
            try {
                // readLine strips line endings and the loop adds none back, so "a\nb" is returned
                // as "ab"; on a read error, the lines read so far are returned.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is,charsetName));
                while ((line=reader.readLine())!=null){
                    buffer.append(line);
                }
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return buffer.toString();
        }else {
            return "";
        }
    }

    public static boolean saveStringToFile(String content, String filename) throws IOException {
        return saveStreamToFile(new ByteArrayInputStream(content.getBytes("UTF-8")), filename);
    }

    public static synchronized boolean saveStreamToFile(InputStream is, String filename) throws IOException {
        try{
            // Every exception, including an I/O error or a bare filename with no parent folder, is
            // turned into false instead of propagating.
            File file = new File(filename);
            if (file.exists()) {
                // An existing file is removed first; FileOutputStream then creates it again,
                // empty.
                file.delete();
            } else {
                File dir = file.getParentFile();
                if(!dir.exists()){
                    dir.mkdirs();
                }
                file.createNewFile();// 创建文件
            }
            FileOutputStream fos = new FileOutputStream(file);
            // The input stream is not closed here, so the caller keeps ownership of it.
            copyStream(is, fos);
            fos.close();
            file.setLastModified(System.currentTimeMillis());
            return true;
        }catch (Exception e){
            return false;
        }
    }

    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(is);
        BufferedOutputStream bos = new BufferedOutputStream(os);
        // Copies in 4096-byte chunks until read returns -1; neither stream is closed.
        byte[] buffer = new byte[4096];
        int c;
        while ((c = bis.read(buffer)) != -1) {
            bos.write(buffer, 0, c);
        }
        // The flush is required because the buffered wrapper is never closed, so the last partial
        // chunk would otherwise stay unwritten.
        bos.flush();
    }

    /**
     * 获取应用程序缓存文件夹路径
     * @param context
     * @return
     */
    public static String getAppCacheDir(Context context) {
        String appCacheDir = null;
        // External storage is chosen when it is mounted or not removable; the folder is only named
        // here, not created.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !isExternalStorageRemovable()) {
            appCacheDir = getExternalCacheDir(context).getPath();
        } else {
            appCacheDir = context.getCacheDir().getPath();
        }
        // File.getPath drops the trailing slash, so the result has the form <external
        // storage>/Android/data/<package>/cache/jdscm.
        appCacheDir += "/jdscm";
        return appCacheDir;
    }

    /**
     * 判断外部存储是否可移动
     * 低于Gingerbread的版本视为可移动
     * @return
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static boolean isExternalStorageRemovable() {
        if (hasGingerbread()) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }

    /**
     * 获取外部存储路径
     * @param context
     * @return
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private static File getExternalCacheDir(Context context) {
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        // Built by hand from the storage root and the package name rather than asked from the
        // context.
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }

    /**
     * 判断设备版本是否为Gingerbread及更高版本
     * @return
     */
    private static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * 判断wifi是否连接
     * @return
     */
    public static boolean isWifiConnected() {
        boolean isWifiConnected = false;
        // Needs the SDK singleton to hold a context; a null context fails here with a
        // NullPointerException.
        ConnectivityManager connectivityManager = (ConnectivityManager)
                JDSmartSDK.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null) {
            isWifiConnected = networkInfo.isConnected();
        }
        return isWifiConnected;
    }



    /**
     * 判断网络是否可用
     *
     * @param context
     * @return
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mgr == null) {
            return false;
        }

        // 获取所有网络连接信息
        NetworkInfo[] info = mgr.getAllNetworkInfo();
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                // A network that is still connecting already counts as available, so true does not
                // mean traffic can flow yet.
                if (info[i].getState() == NetworkInfo.State.CONNECTED
                        || info[i].getState() == NetworkInfo.State.CONNECTING) {
                    return true;
                }
            }
        }

        return false;
    }
}
