/*
 * Holds process-wide app and user state for the SDK in one lazily created singleton and derives
 * the request credentials built from it. The validated flag and the access token are persisted
 * through PrefsUtil, using the context that JDSmartSDK stores, so JDSmartSDK.init must have set
 * that context before either one is read or written. The access token is kept AES-encrypted, with
 * its hex key and hex ciphertext stored side by side. getAuthIdentity and getAuthSignature hash
 * the app key together with a caller-supplied timestamp for AppValidator. The other identifiers
 * live only in memory, and most of their getters turn null into a default.
 */
package com.jd.smartcloudmobilesdk.init;

import android.content.Context;

import com.jd.smartcloudmobilesdk.utils.AesUtil;
import com.jd.smartcloudmobilesdk.utils.DeviceInfo;
import com.jd.smartcloudmobilesdk.utils.HexUtil;
import com.jd.smartcloudmobilesdk.utils.JLog;
import com.jd.smartcloudmobilesdk.utils.Md5Utils;
import com.jd.smartcloudmobilesdk.utils.PrefsUtil;

public class AppManager {

    private static String LOG_TAG = "AppManager";

    /**
     * In-memory copy of the persisted flag; it starts false, so the first isValidated call goes to
     * storage.
     */
    private boolean validated;
    private String appKey;

    private String channel;

    private String userName;
    private String userPin;
    private String userTgt;

    private String deviceId;
    private String feedId;

    private String requestId;

    private AppManager() {

    }

    public static AppManager getInstance() {
        return AppManagerHolder.INSTANCE;
    }

    /**
     * Storage is read only while the in-memory flag is false, so a true value is cached for the
     * process and a false one is re-read on every call. The storage name is the MD5 of the app key
     * plus "validated", so each app key keeps its own flag, and the passed default gives false
     * when nothing was saved.
     */
    public boolean isValidated() {
        if (!validated) {
            Context appContext = JDSmartSDK.getInstance().getContext();
            String key = Md5Utils.md5Hex(getAppKey() + "validated");
            String defaultKey = Md5Utils.md5Hex("validated");
            validated = PrefsUtil.get(appContext, key, defaultKey, false);
        }
        return validated;
    }

    /**
     * Call this after setAppKey, because the storage name is derived from the current app key
     * exactly as in isValidated; memory and storage are updated together so the two stay in step.
     */
    public void setValidated(boolean validated) {
        this.validated = validated;

        Context appContext = JDSmartSDK.getInstance().getContext();
        String key = Md5Utils.md5Hex(getAppKey() + "validated");
        String defaultKey = Md5Utils.md5Hex("validated");
        PrefsUtil.put(appContext, key, defaultKey, validated);
    }

    public String getChannel() {
        if (channel == null) return "vendor";
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getUserName() {
        if (userName == null) return "";
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPin() {
        if (userPin == null) return "";
        return userPin;
    }

    public void setUserPin(String userPin) {
        this.userPin = userPin;
    }

    public String getUserTgt() {
        if (userTgt == null) return "";
        return userTgt;
    }

    public void setUserTgt(String userTgt) {
        this.userTgt = userTgt;
    }

    /**
     * Returns "" rather than null, so the hash inputs built from it never contain the text "null"
     * that string concatenation would produce.
     */
    public String getAppKey() {
        if (appKey == null) return "";
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
        JLog.o("appKey = " + this.appKey);
    }

    /**
     * Decrypts only when both the hex key and the hex ciphertext are stored. A missing piece, or a
     * null result from AesUtil.decrypt, yields "". The bytes become a String using the platform
     * default charset.
     */
    public String getAccessToken() {
        byte[] accessToken = null;

        Context appContext = JDSmartSDK.getInstance().getContext();
        String oldKeyHex = PrefsUtil.get(appContext, null, "accessTokenAESKey", null);
        if (oldKeyHex != null) {
            byte[] oldKeybyte = HexUtil.fromHexString(oldKeyHex);

            String encryptDataHex = PrefsUtil.get(appContext, null, "accessTokenAES", null);
            if (encryptDataHex != null) {
                byte[] encryptDataByte = HexUtil.fromHexString(encryptDataHex);
                accessToken = AesUtil.decrypt(oldKeybyte, encryptDataByte);
            }
        }

        if (accessToken == null) {
            return "";
        } else {
            return new String(accessToken);
        }
    }

    /**
     * Reuses the stored AES key when one exists. Otherwise it generates a key and saves its hex
     * before encrypting, so getAccessToken later decrypts with the same key. The ciphertext is
     * written only when encryption returned data, so a failed encryption leaves any earlier stored
     * token in place.
     */
    public void setAccessToken(String token) {
        byte[] encryptData = null;
        Context appContext = JDSmartSDK.getInstance().getContext();

        String oldKeyHex = PrefsUtil.get(appContext, null, "accessTokenAESKey", null);
        if (oldKeyHex == null) {
            byte[] newKey = AesUtil.generateKey();
            if (newKey != null) {
                oldKeyHex = HexUtil.toHexString(newKey);
            }
            PrefsUtil.put(appContext, null, "accessTokenAESKey", oldKeyHex);
            encryptData = AesUtil.encrypt(newKey, token);
        } else {
            byte[] oldKeybyte = HexUtil.fromHexString(oldKeyHex);
            encryptData = AesUtil.encrypt(oldKeybyte, token);
        }

        if (encryptData != null) {
            String encryptDataHex = HexUtil.toHexString(encryptData);
            PrefsUtil.put(appContext, null, "accessTokenAES", encryptDataHex);
        }
    }

    public String getAppMD5() {
        return DeviceInfo.getApkMd5();
    }

    public int getVersionCode() {
        return DeviceInfo.getVersionCode();
    }

    public String getVersionName() {
        return DeviceInfo.getVersionName();
    }

    public String getPackageName() {
        return DeviceInfo.getPackageName();
    }

    /**
     * Example: package "com.a", timestamp "100" and app key "k" give the upper-cased MD5 hex of
     * "com.a100k100". AppValidator sends the same timestamp value alongside this result.
     */
    public String getAuthIdentity(String timestamp) {
        String md5Value = getPackageName() + timestamp + getAppKey() + timestamp;
        md5Value = Md5Utils.md5Hex(md5Value);
        md5Value = md5Value.toUpperCase();
        return md5Value;

    }

    public String getAppSignature() {
        return DeviceInfo.getSignatureSha1();
    }

    /**
     * Same layout as getAuthIdentity, with the signing certificate's SHA-1 from DeviceInfo in
     * place of the package name.
     */
    public String getAuthSignature(String timestamp) {
        String signatureSha1 = getAppSignature();
        String md5Value = signatureSha1 + timestamp + getAppKey() + timestamp;
        md5Value = Md5Utils.md5Hex(md5Value);
        md5Value = md5Value.toUpperCase();
        return md5Value;
    }

    public String getDeviceUUID() {
        return DeviceInfo.getDeviceUuid();
    }

    /**
     * Unlike the other getters, getDeviceId, getFeedId and getRequestId return null when unset.
     */
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and class
     * initialization yields a single instance across threads.
     */
    private static final class AppManagerHolder {
        private static final AppManager INSTANCE = new AppManager();
    }

}
