/*
 * Lazily computes facts about the host app and device and caches them in static fields: version,
 * package name, signing certificate SHA1, APK MD5 and a device id. Each getter returns the cached
 * value when present. Otherwise it reads the value through the context of the JDSmartSDK
 * singleton, and falls back to -1 or an empty string if that read fails. The device id combines
 * IMEI and Wi-Fi MAC and is kept in the default preferences. Building it may block the calling
 * thread while a background thread waits for the MAC to appear.
 */
package com.jd.smartcloudmobilesdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.jd.smartcloudmobilesdk.init.JDSmartSDK;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

/**
 * 全局信息帮助类。
 * 提供获取软件包信息、签名证书哈希值、apk的MD5值和设备号等方法。
 */
public final class DeviceInfo {

    /** 版本号*/
    private static int versionCode = -1;
    /** 版本名 */
    private static String versionName;
    /** 包名 */
    private static String packageName;
    /** 签名的SHA1 */
    private static String signatureSha1;
    /** 设备号 */
    private static String deviceUuid;
    /** apk的Md5值 */
    private static String apkMd5;
    /** 请求mac的状态 */
    private static boolean macRequestDone;
    /** 本机mac */
    private static String macAddress;

    /**
     * Inside the anonymous class, this is the macCallback object itself, so this notifyAll wakes
     * the wait in buildDeviceUuid, which synchronizes on macCallback.
     */
    private static final MacCallback macCallback = new MacCallback() {
        @Override
        public void onMacAddress(String mac) {
            synchronized (this) {
                // The flag is set before notifying, so a caller that enters its synchronized block
                // later sees the request as done and skips waiting.
                macRequestDone = true;
                macAddress = mac;
                notifyAll();
            }
        }
    };

    /**
     * Mac 回调接口
     */
    private interface MacCallback {
        void onMacAddress(String mac);
    }

    /**
     * 获取当前软件包的版本号
     */
    public static int getVersionCode() {
        // -1 marks the version code as not yet read, so a failed lookup is retried on the next
        // call.
        if (versionCode !=-1) {
            return versionCode;
        }
        PackageInfo packageInfo = getPackageInfo2(PackageManager.GET_CONFIGURATIONS);
        if (packageInfo!=null) {
            versionCode = packageInfo.versionCode;
        }
        return versionCode;
    }

    /**
     * 获取当前软件包的版本名
     */
    public static String getVersionName() {
        // Only non-empty strings count as cached, so an empty or missing value is looked up again
        // on each call.
        if (!TextUtils.isEmpty(versionName)) {
            return versionName;
        }
        PackageInfo packageInfo = getPackageInfo2(PackageManager.GET_CONFIGURATIONS);
        if (packageInfo!=null) {
            versionName = packageInfo.versionName;
        }
        if (versionName==null) {
            return "";
        }
        return versionName;
    }

    /**
     * 获取软件包名称
     */
    public static String getPackageName() {
        if (!TextUtils.isEmpty(packageName)) {
            return packageName;
        }
        Context context = JDSmartSDK.getInstance().getContext();
        if(context!=null){
            packageName = context.getPackageName();
        }
        if (packageName==null) {
            return "";
        }
        return packageName;
    }

    /**
     * @return 签名证书的SHA1指纹
     */
    public static String getSignatureSha1() {
        if (!TextUtils.isEmpty(signatureSha1)) {
            return signatureSha1;
        }
        try {
            PackageInfo packageInfo = getPackageInfo2(PackageManager.GET_SIGNATURES);
            if (packageInfo != null) {
                // The first signer's certificate is parsed, and SHA1 is taken over its whole DER
                // encoding, producing 40 uppercase hex characters.
                byte[] cert = packageInfo.signatures[0].toByteArray();
                InputStream input = new ByteArrayInputStream(cert);
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                X509Certificate c = (X509Certificate) cf.generateCertificate(
                        input);
                byte[] publicKey = MessageDigest.getInstance("SHA1").digest(c.getEncoded());
                signatureSha1 = toHexString(publicKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (signatureSha1==null) {
            return "";
        }
        return signatureSha1;
    }

    /**
     * @return 设备ID
     */
    public static String getDeviceUuid() {
        if (!TextUtils.isEmpty(deviceUuid)) {
            return deviceUuid;
        }
        // This call may block the caller while the MAC is fetched, for up to the 60 polls of 500
        // ms in requestMacAddress.
        deviceUuid = buildDeviceUuid();
        if (deviceUuid==null) {
            return "862258032599061-020000000000";
        }
        return deviceUuid;
    }

    /**
     * @return 当前apk的MD5值
     */
    public static String getApkMd5() {
        if (!TextUtils.isEmpty(apkMd5)) {
            return apkMd5;
        }
        Context context = JDSmartSDK.getInstance().getContext();
        if(context!=null){
            apkMd5 = md5OfFile(new File(context.getPackageResourcePath()));
        }
        if (apkMd5 == null) {
            return "";
        }
        return apkMd5;
    }

    /**
     * 获取文件的MD5。
     * @param file 需要计算的文件。
     */
    private static String md5OfFile(File file) {
        // Anything that is not a regular file, such as a missing APK path, yields null.
        if (!file.isFile()){
            return null;
        }
        MessageDigest digest;
        int len;
        byte[] buffer = new byte[1024];
        try {
            digest = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        BigInteger bigInt = new BigInteger(1, digest.digest());
        // %032X left-pads with zeros, so a digest whose first byte is 0x00 still gives 32
        // uppercase hex characters.
        return  String.format("%032X", bigInt);
    }

    /**
     * 获取PackageInfo
     */
    private static PackageInfo getPackageInfo2(int flag) {
        // Returns null when the SDK holds no context or the lookup throws; the getters map that to
        // -1 or an empty string.
        PackageInfo packageInfo = null;
        try {
            Context context = JDSmartSDK.getInstance().getContext();
            if(context!=null){
                PackageManager packageManager = context.getPackageManager();
                packageInfo =packageManager.getPackageInfo(context.getPackageName(), flag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    private static String toHexString(byte[] data) {
        if(data==null){
            return "";
        }
        char[]   HEX_CHAR_TABLE = {'0',   '1',   '2',   '3',   '4',
                '5',   '6',   '7',   '8',   '9',   'A',   'B',   'C',    'D',   'E',   'F' };
        StringBuilder   sb   =   new   StringBuilder();
        for   (int   i=0;   i<data.length;   i++)   {
            // Each byte becomes two characters, high nibble first: 0x3A gives "3A" and -1 gives
            // "FF".
            sb.append(HEX_CHAR_TABLE[(data[i]&   0xff)   >>   4   ]);
            sb.append(HEX_CHAR_TABLE[data[i]   &   0x0f]);
        }
        return   sb.toString().trim().toUpperCase(Locale.US);
    }

    /**
     * 由IMEI和mac地址生成设备号，优先使用缓存的值
     */
    private static String buildDeviceUuid() {
        String suuid = "";
        // A stored id is reused only when isValidUuid accepts it, which for ids built here means
        // it has both an IMEI part and a MAC part.
        if(TextUtils.isEmpty(DeviceInfo.deviceUuid)){
            // Reads "device_uuid" from the default preferences; the same key is written at the end
            // of this method.
            suuid = PrefsUtil.get(JDSmartSDK.getInstance().getContext(), null, "device_uuid", null);
            if (isValidUuid(suuid)) {
                DeviceInfo.deviceUuid = suuid;
            }
        }
        if(!TextUtils.isEmpty(DeviceInfo.deviceUuid)){
            return DeviceInfo.deviceUuid;
        }
        StringBuilder deviceUuid = new StringBuilder();
        TelephonyManager telephonyManager = (TelephonyManager)
                JDSmartSDK.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        if (!TextUtils.isEmpty(imei)) {
            imei = imei.trim().replaceAll("-","");
        }

        // macAddress is only filled by the callback, so once a MAC has been seen it is reused
        // without another request.
        String mac = macAddress;
        if(mac==null){
            requestMacAddress(macCallback);
            synchronized (macCallback){
                try {
                    // Checking the flag under the same lock avoids waiting forever when the
                    // callback has already run synchronously inside requestMacAddress.
                    if(!macRequestDone){
                        // macRequestDone is never reset, so after the first completed request,
                        // later calls that still have no MAC ask again but do not wait.
                        macCallback.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if(macAddress==null){
                mac = "";
            }else{
                mac = macAddress;
            }
        }
        if (!TextUtils.isEmpty(mac)) {
            // Dashes, dots and colons are removed, so IMEI "35-12" with MAC "aa:bb:cc" builds the
            // id "3512-aabbcc".
            mac = mac.trim().replaceAll("-|\\.|:","");
        }
        if (!TextUtils.isEmpty(imei)) {
            deviceUuid.append(imei);
            deviceUuid.append("-");
        }
        if (!TextUtils.isEmpty(mac)) {
            deviceUuid.append(mac);
        }
        suuid = deviceUuid.toString();
        // Only ids with both parts are persisted; a MAC-only id is still returned, and
        // getDeviceUuid caches it in memory.
        if (isValidUuid(suuid)) {
            PrefsUtil.put(JDSmartSDK.getInstance().getContext(), null, "device_uuid", suuid);
        }
        return suuid;
    }

    private static boolean isValidUuid(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }
        // split drops trailing empty strings, so "3512-" yields one element and is rejected like
        // an id with no dash.
        String[] split = uuid.split("-");
        if (split.length > 1) {
            if (TextUtils.isEmpty(split[1])) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 申请Mac地址
     * @param callback
     */
    private static synchronized void requestMacAddress(final MacCallback callback){
        try{
            final WifiManager wifiManager = (WifiManager) JDSmartSDK.getInstance().getContext().
                    getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(wifiManager==null){
                if(callback!=null){
                    callback.onMacAddress(null);
                }
                return;
            }
            // A MAC that is available at once is delivered synchronously on the calling thread;
            // otherwise a background thread polls for it.
            String macAddr = wifiManager.getConnectionInfo().getMacAddress();
            if(callback!=null && macAddr!=null) {
                callback.onMacAddress(macAddr);
                return;
            }
            final Object lock = new Object();
            new Thread() {
                @Override
                public void run() {
                    // Wi-Fi is switched on for polling and switched off afterwards.
                    wifiManager.setWifiEnabled(true);
                    int count = 0;
                    String addr = wifiManager.getConnectionInfo().getMacAddress();
                    // Polls up to 60 times at 500 ms, about 30 seconds; nothing notifies lock, so
                    // the wait acts as a timed sleep.
                    while(addr==null&&count++<60){
                        synchronized (lock){
                            try {
                                lock.wait(500);
                                addr = wifiManager.getConnectionInfo().getMacAddress();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    wifiManager.setWifiEnabled(false);
                    if(callback!=null){
                        callback.onMacAddress(addr);
                    }
                }
            }.start();
        }catch (Exception e){
            e.printStackTrace();
            // On any failure the callback receives null, so a waiting caller is released with an
            // empty MAC.
            if(callback!=null) {
                callback.onMacAddress(null);
            }
        }
    }
}
