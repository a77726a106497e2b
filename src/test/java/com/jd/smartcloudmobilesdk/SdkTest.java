/*
 * Checks several parts of the SDK under Robolectric. These are the open-API answer parsers, with
 * their side effects on AppManager and their shared error form, and the storage of the access
 * token. They also cover the hashes for app signature, identity and device, plus the file, status,
 * JSON, AES and hex utilities.
 */
package com.jd.smartcloudmobilesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.Signature;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.init.JDSmartSDK;
import com.jd.smartcloudmobilesdk.shopping.authpoll.AuthResponseParser;
import com.jd.smartcloudmobilesdk.shopping.bean.ActivateAndBindDeviceRecv;
import com.jd.smartcloudmobilesdk.shopping.bean.AuthQrcodeRecv;
import com.jd.smartcloudmobilesdk.shopping.bean.AuthResultRecv;
import com.jd.smartcloudmobilesdk.shopping.bean.BaseRecv;
import com.jd.smartcloudmobilesdk.shopping.bean.BindStatusRecv;
import com.jd.smartcloudmobilesdk.shopping.bean.SkuInfoRecv;
import com.jd.smartcloudmobilesdk.utils.AesUtil;
import com.jd.smartcloudmobilesdk.utils.CommonUtil;
import com.jd.smartcloudmobilesdk.utils.HexUtil;
import com.jd.smartcloudmobilesdk.utils.JsonUtil;
import com.jd.smartcloudmobilesdk.utils.PrefsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SdkTest extends StubTestBase {

    /**
     * Wraps a result in the answer envelope; answer("m", "{}") gives {"m":{"result":"{}"}}. The
     * result stays a JSON string inside the envelope, not a nested object.
     */
    private static String answer(String method, String result) throws Exception {
        return new JSONObject().put(method, new JSONObject().put("result", result)).toString();
    }

    /**
     * Uppercase MD5 in 32 hex digits. %032X restores leading zeros that BigInteger drops, so a
     * digest whose first byte is below 0x10 still yields 32 characters.
     */
    private static String md5Upper(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032X", new BigInteger(1, digest));
    }

    @Test
    public void parsesTheAnswerOfEachOpenApiMethod() throws Exception {
        BindStatusRecv bind = AuthResponseParser.parseBindStatus(answer("smart_api_checkTvBindStatus_response",
                "{\"code\":\"200\",\"errorMsg\":\"ok\",\"data\":{\"is_bind\":1}}"));
        assertEquals(1, bind.getIsBind());
        assertEquals("200", bind.getCode());
        // An answer with only code and errorMsg, and no data, still yields its code.
        assertEquals("30004", AuthResponseParser.parseBindStatus(answer("smart_api_checkTvBindStatus_response",
                "{\"code\":\"30004\",\"errorMsg\":\"no binding\"}")).getCode());

        // Taken before parsing: expires_in "300" must become a deadline at least 300000 ms after
        // it.
        long before = System.currentTimeMillis();
        AuthQrcodeRecv qrcode = AuthResponseParser.parseAuthQrcode(answer("jingdong_smart_api_auth_getqrcode_response",
                "{\"code\":\"200\",\"data\":{\"auth_code\":\"qr-1\",\"expires_in\":\"300\"}}"));
        assertEquals("qr-1", qrcode.getAuthCode());
        assertTrue(qrcode.getExpiresIn() >= before + 300000);

        AuthResultRecv auth = AuthResponseParser.parseAuthResult(answer("jingdong_smart_api_auth_getresult_response",
                "{\"code\":\"200\",\"data\":{\"access_token\":\"token-1\",\"uid\":\"u1\",\"user_nick\":\"nick\",\"expires_in\":\"86400\"}}"));
        assertEquals("nick", auth.getUserNick());
        assertEquals("86400", auth.getExpiresIn());
        // Parsing a sign-in result also stores its access_token in AppManager.
        assertEquals("token-1", AppManager.getInstance().getAccessToken());

        // This answer has its own shape: data holds status, msg and a result object rather than a
        // string. Status "0" becomes the code, and feed_id is also stored in AppManager.
        ActivateAndBindDeviceRecv activate = AuthResponseParser.parseActivateAndBind(new JSONObject().put(
                "jingdong_jcloud_smart_activateAndBindDevice_response", new JSONObject().put("data", new JSONObject()
                        .put("status", "0").put("msg", "ok").put("result", new JSONObject()
                                .put("access_key", "ak").put("server_time", "1").put("feed_id", "feed-1")))).toString());
        assertEquals("ak", activate.getAccessKey());
        assertEquals("0", activate.getCode());
        assertEquals("feed-1", AppManager.getInstance().getFeedId());

        assertEquals("200", AuthResponseParser.parseAddToCart(answer("smart_api_addToCart_response",
                "{\"code\":\"200\",\"errorMsg\":\"\"}")).getCode());

        SkuInfoRecv sku = AuthResponseParser.parseSkuInfo(answer("smart_api_getSkuInfo_response",
                "{\"code\":\"200\",\"data\":{\"sku_name\":\"TV\",\"sku_price\":\"1999\",\"sku_img\":\"a.png\"}}"));
        assertEquals("TV", sku.getSkuName());
        assertEquals("1999", sku.getSkuPrice());
    }

    @Test
    public void errorResponsesGiveCodeAndMessage() {
        // The error form carries a numeric code and a zh_desc. Every parser turns it into the code
        // "30004" as text and the description as errorMsg.
        String error = "{\"error_response\":{\"code\":30004,\"zh_desc\":\"未找到二维码对应信息\"}}";
        List<Function<String, BaseRecv>> parsers = Arrays.asList(AuthResponseParser::parseBindStatus,
                AuthResponseParser::parseAuthQrcode, AuthResponseParser::parseAuthResult,
                AuthResponseParser::parseActivateAndBind, AuthResponseParser::parseAddToCart,
                AuthResponseParser::parseSkuInfo);
        for (Function<String, BaseRecv> parser : parsers) {
            BaseRecv recv = parser.apply(error);
            assertEquals("30004", recv.getCode());
            assertEquals("未找到二维码对应信息", recv.getErrorMsg());
        }
    }

    @Test
    public void accessTokenIsStoredEncrypted() {
        // The token reads back through AppManager. Meanwhile the prefs key "accessTokenAES" holds
        // a non-empty value that does not contain the token's hex form.
        AppManager.getInstance().setAccessToken("secret-token");
        assertEquals("secret-token", AppManager.getInstance().getAccessToken());
        String stored = PrefsUtil.get(app, null, "accessTokenAES", "");
        assertFalse(stored.isEmpty());
        assertFalse(stored.contains(HexUtil.toHexString("secret-token".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void identityAndSignatureHashTheAppAndItsKey() throws Exception {
        // Takes the first certificate from the JDK's default cacerts to serve as a real signing
        // certificate.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            trusted.load(in, null);
        }
        byte[] cert = trusted.getCertificate(trusted.aliases().nextElement()).getEncoded();
        // Installs that certificate as the app's only signature in Robolectric's package manager.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(cert)};
        // Expected signature: the certificate's SHA-1 as 40 uppercase hex digits.
        String sha1 = String.format("%040X", new BigInteger(1, MessageDigest.getInstance("SHA1").digest(cert)));

        AppManager appManager = AppManager.getInstance();
        assertEquals(sha1, appManager.getAppSignature());
        // With argument "17", both hashes are the uppercase MD5 of a first value + "17" + APP_KEY
        // + "17". The first value is the signature SHA-1 for getAuthSignature and the package name
        // for getAuthIdentity.
        assertEquals(md5Upper(sha1 + "17" + APP_KEY + "17"), appManager.getAuthSignature("17"));
        assertEquals(md5Upper(app.getPackageName() + "17" + APP_KEY + "17"), appManager.getAuthIdentity("17"));

        byte[] apk = {6}; // its MD5 begins with a zero nibble: 06ECA1B4...
        File apkFile = new File(app.getCacheDir(), "base.apk");
        Files.write(apkFile.toPath(), apk);
        // Points the base context's resource directory at the one-byte file, so getAppMD5 hashes
        // that file. The expected value is HexUtil's form of the digest, leading zero included.
        ReflectionHelpers.setField(ReflectionHelpers.getField(app.getBaseContext(), "mPackageInfo"), "mResDir", apkFile.getPath());
        assertEquals(HexUtil.toHexString(MessageDigest.getInstance("MD5").digest(apk)), appManager.getAppMD5());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Device id "86225803259906-1" and the Wi-Fi MAC give "862258032599061-" plus the MAC
        // without colons. The id loses its own dash, and a new dash joins the two parts.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("86225803259906-1");
        String mac = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        assertEquals("862258032599061-" + mac.replace(":", ""), appManager.getDeviceUUID());
    }

    @Test
    public void utilities() throws Exception {
        // Writes non-ASCII text into a new notes folder under the app cache dir and reads it back
        // unchanged.
        String path = new File(CommonUtil.getAppCacheDir(app), "notes/a.txt").getPath();
        assertTrue(CommonUtil.saveStringToFile("设备 ok", path));
        assertEquals("设备 ok", CommonUtil.loadStringFromFile(path));

        // isSuccess is true for status "0" and false for "1".
        assertTrue(CommonUtil.isSuccess("{\"status\":\"0\"}"));
        assertFalse(CommonUtil.isSuccess("{\"status\":\"1\"}"));
        // On failure, isSuccessWithToast shows error.errorInfo as a toast, here "busy".
        assertFalse(CommonUtil.isSuccessWithToast(app, "{\"status\":\"1\",\"error\":{\"errorInfo\":\"busy\"}}"));
        assertEquals("busy", ShadowToast.getTextOfLatestToast());
        assertTrue(CommonUtil.isNetworkAvailable(app));
        // The map becomes compact JSON with no spaces.
        assertEquals("{\"n\":1}", JsonUtil.mapToJson(Collections.<String, Object>singletonMap("n", 1)));

        // A freshly generated key decrypts what it encrypted, and the hex round trip returns the
        // same bytes.
        byte[] key = AesUtil.generateKey();
        byte[] encrypted = AesUtil.encrypt(key, "payload");
        assertArrayEquals("payload".getBytes(StandardCharsets.UTF_8), AesUtil.decrypt(key, encrypted));
        assertArrayEquals(encrypted, HexUtil.fromHexString(HexUtil.toHexString(encrypted)));
    }
}
