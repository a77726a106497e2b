/*
 * Exercises NetManager and the HTTP layer: GET and POST with their params, storage, rewriting and
 * refreshing in the DNS cache, downloads with and without prior validation, certificate pinning on
 * HTTPS, and failure on an unreachable port. Each request is observed through a Recorder. Its
 * finished() result exposes the callback events and the success or failure text.
 */
package com.jd.smartcloudmobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.net.DnsCache;
import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.utils.PrefsUtil;
import com.jd.smartcloudmobilesdk.validation.AppValidator;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

public class NetTest extends StubTestBase {

    @Test
    public void getAndPostReachTheStandInWithTheirParams() throws Exception {
        Files.write(stubDir().resolve("hello.txt"), "hello".getBytes(StandardCharsets.UTF_8));
        Recorder file = new Recorder();
        NetManager.get("http://files.vendor.example/hello.txt", file);
        // Exactly start, success and finish, in that order, and the body arrives as written.
        assertEquals(Arrays.asList("start", "success", "finish"), file.finished().events);
        assertEquals("hello", file.success);

        Recorder get = new Recorder();
        NetManager.get("http://api.vendor.example/105/d", Collections.<String, Object>singletonMap("dn", "pages.cdn.example"), get);
        // assertTrue takes the body as its message, so a failing run shows what came back.
        assertTrue(get.finished().success, get.success.contains("\"ip\":\"192.0.2.7\""));

        Recorder post = new Recorder();
        NetManager.post("http://open-api.example/endpoint", "method=jingdong.smart.api.auth.getqrcode", post);
        assertTrue(post.finished().success, post.success.contains("jingdong_smart_api_auth_getqrcode_response"));

        // the map form sends its params as a form body
        HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        echo.createContext("/", exchange -> {
            byte[] got = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, got.length);
            exchange.getResponseBody().write(got);
            exchange.close();
        });
        echo.start();
        Recorder postParams = new Recorder();
        NetManager.post("http://127.0.0.1:" + echo.getAddress().getPort() + "/form",
                Collections.<String, Object>singletonMap("dn", "a b"), postParams);
        // The map form goes out as a POST body, with the space encoded as '+'.
        assertEquals("POST dn=a+b", postParams.finished().success);
        echo.stop(0);
    }

    @Test
    public void refreshDnsStoresEntriesThatResolveUrlUsesAndRefreshes() throws Exception {
        // refreshDns works in the background and stores each entry as JSON in prefs "http_dns"
        // under its domain, hence the wait.
        DnsCache.getInstance().refreshDns();
        await(() -> !PrefsUtil.get(app, "http_dns", "pages.cdn.example", "").isEmpty());
        // A cached domain is swapped for its address with path and query kept; a host with no
        // entry is left as it is.
        assertEquals("http://192.0.2.7/a?b=1", DnsCache.getInstance().resolveUrl("http://pages.cdn.example/a?b=1"));
        assertEquals("http://gateway.vendor.example/a", DnsCache.getInstance().resolveUrl("http://gateway.vendor.example/a"));

        // past 75% of its TTL an entry is still used, and refreshed
        JSONObject entry = new JSONObject(PrefsUtil.get(app, "http_dns", "pages.cdn.example", ""));
        assertEquals(300, entry.getInt("ttl"));
        // A time of 0 makes the entry far older than 75% of its ttl of 300, which is 225.
        PrefsUtil.put(app, "http_dns", "pages.cdn.example", entry.put("time", 0).toString());
        // The stale entry is still used at once while the refresh runs; the wait below sees the
        // refresh as a new time.
        assertEquals("http://192.0.2.7/", DnsCache.getInstance().resolveUrl("http://pages.cdn.example/"));
        await(() -> new JSONObject(PrefsUtil.get(app, "http_dns", "pages.cdn.example", "")).getLong("time") > 0);
    }

    @Test
    public void downloadIsSavedOnceValidated() throws Exception {
        Files.write(stubDir().resolve("firmware.bin"), new byte[]{1, 2, 3});
        // With the validated flag set, downLoad saves the file and reports its path as the success
        // text.
        AppManager.getInstance().setValidated(true);
        File saveDir = new File(app.getCacheDir(), "downloads");
        Recorder download = new Recorder();
        NetManager.downLoad("http://files.vendor.example/firmware.bin", saveDir.getPath(), "fw.bin", download);
        assertEquals(new File(saveDir, "fw.bin").getPath(), download.finished().success);
        assertTrue(Arrays.equals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(saveDir, "fw.bin").toPath())));
    }

    @Test
    public void downloadBeforeValidationIsRefusedByTheValidationService() throws Exception {
        // Not validated: the validation service refuses with code 403 in its JSON. That text
        // becomes the download's failure, and no file is written.
        AppManager.getInstance().setValidated(false);
        File saveDir = new File(app.getCacheDir(), "refused");
        Recorder download = new Recorder();
        NetManager.downLoad("http://files.vendor.example/firmware.bin", saveDir.getPath(), "fw.bin", download);
        // Waits on the failure text itself, not on finished().
        await(() -> download.failure != null);
        assertEquals(403, new JSONObject(download.failure).getInt("code"));
        assertNull(download.success);
        assertFalse(new File(saveDir, "fw.bin").exists());

        // Asking for validation directly succeeds at the HTTP level, but the body carries code 403
        // and the flag stays false.
        Recorder validation = new Recorder();
        AppValidator.requestValidation(validation);
        assertEquals(403, new JSONObject(validation.finished().success).getInt("code"));
        assertFalse(AppManager.getInstance().isValidated());
    }

    @Test
    public void httpsIsPinnedToTheServerCertificate() throws Exception {
        // each host once, so that each request makes a full handshake
        Recorder pinned = new Recorder();
        NetManager.get("https://gateway.vendor.example/endpoint", pinned);
        // The body holds an error_response yet counts as success, since pinning passed and the
        // status was 2xx.
        assertTrue(pinned.finished().success, pinned.success.contains("error_response"));

        // Overwriting the stored server public key makes the next full handshake fail the pin
        // check, which ends as failure then finish.
        PrefsUtil.put(app, "server_cert", "cert_public_key", "");
        Recorder refused = new Recorder();
        NetManager.get("https://live.vendor.example/endpoint", refused);
        assertEquals(Arrays.asList("start", "failure", "finish"), refused.finished().events);
        assertTrue(refused.failure, refused.failure.contains("Certificate validation failed"));
    }

    @Test
    public void unreachableHostEndsInFailure() throws Exception {
        Recorder recorder = new Recorder();
        // A connection that cannot be made ends in failure then finish, with no success between
        // them.
        NetManager.post("http://127.0.0.1:1/nothing", recorder);
        assertEquals(Arrays.asList("start", "failure", "finish"), recorder.finished().events);
    }
}
