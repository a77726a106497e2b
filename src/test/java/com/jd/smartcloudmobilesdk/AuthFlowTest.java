/*
 * Drives the QR-code sign-in flow end to end. A code is requested through ApiRequester, parsed,
 * and handed to AuthResultPoller as a PendingAuth, whose callback records the result in results.
 * The tests cover a successful sign-in, codes that are unknown or already expired, and an SDK
 * re-init that shuts the running poller down while a poll is in flight.
 */
package com.jd.smartcloudmobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.init.JDSmartSDK;
import com.jd.smartcloudmobilesdk.shopping.api.ApiRequester;
import com.jd.smartcloudmobilesdk.shopping.authpoll.AuthResponseParser;
import com.jd.smartcloudmobilesdk.shopping.authpoll.AuthResultPoller;
import com.jd.smartcloudmobilesdk.shopping.authpoll.PendingAuth;
import com.jd.smartcloudmobilesdk.shopping.bean.AuthQrcodeRecv;
import com.jd.smartcloudmobilesdk.shopping.bean.AuthResultRecv;
import com.jd.smartcloudmobilesdk.shopping.bean.AuthResultSend;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.Test;

public class AuthFlowTest extends StubTestBase {

    private static final String OPEN_API = "https://open-api.example/endpoint";

    /**
     * Results keyed by QR code. The map is concurrent because poller callbacks write from other
     * threads while the test thread reads.
     */
    private final Map<String, AuthResultRecv> results = new ConcurrentHashMap<>();

    /**
     * Wraps a code and its absolute expiry in epoch ms into a PendingAuth. Its callback stores the
     * third argument, cast to AuthResultRecv, under that code, so a second result for the same
     * code replaces the first.
     */
    private PendingAuth pendingAuth(String qrcode, long expiresIn) {
        AuthResultSend request = new AuthResultSend();
        request.setUserQrcode(qrcode);
        request.setExpiresIn(expiresIn);
        PendingAuth pendingAuth = new PendingAuth();
        pendingAuth.request = request;
        pendingAuth.callback = (requestCode, object, data) -> results.put(qrcode, (AuthResultRecv) data);
        return pendingAuth;
    }

    @Test
    public void qrcodeSignInPollsUntilTheTokenIsGiven() throws Exception {
        // init sets the app key that ApiRequester then puts into the query.
        JDSmartSDK.getInstance().init(app, APP_KEY, "tv-ssid-1");
        Recorder qrcode = new Recorder();
        ApiRequester.request(OPEN_API, "jingdong.smart.api.auth.getqrcode", "{\"device_id\":\"tv-ssid-1\"}", qrcode);
        AuthQrcodeRecv qrcodeRecv = AuthResponseParser.parseAuthQrcode(qrcode.finished().success);
        assertEquals("200", qrcodeRecv.getCode());
        // expiresIn is an absolute deadline in ms, so a freshly issued code must end in the
        // future.
        assertTrue(qrcodeRecv.getExpiresIn() > System.currentTimeMillis());

        AuthResultPoller.getInstance().register(pendingAuth(qrcodeRecv.getAuthCode(), qrcodeRecv.getExpiresIn()));
        // the first poll is answered "waiting" without data, so with no code, and the entry stays; the next one signs in
        await(() -> results.containsKey(qrcodeRecv.getAuthCode()));
        AuthResultRecv result = results.get(qrcodeRecv.getAuthCode());
        assertEquals("200", result.getCode());
        assertFalse(result.getUid().isEmpty());
        // Signing in stores a 36-character access token in AppManager. With its last entry
        // resolved, the poller has dropped its executor.
        assertEquals(36, AppManager.getInstance().getAccessToken().length());
        assertNull(AuthResultPoller.getInstance().executor);
    }

    @Test
    public void unknownAndExpiredCodesEndWith30004() throws Exception {
        // One code was never issued and the other's deadline is 1 ms in the past. Both still reach
        // the callback, each with 30004.
        AuthResultPoller.getInstance().register(pendingAuth("never-issued", System.currentTimeMillis() + 60000));
        AuthResultPoller.getInstance().register(pendingAuth("expired", System.currentTimeMillis() - 1));
        await(() -> results.size() == 2);
        assertEquals("30004", results.get("never-issued").getCode());
        assertEquals("30004", results.get("expired").getCode());
    }

    @Test
    public void initWithSsidKeepsKeyAndDeviceIdAndResetsThePoller() throws Exception {
        AuthResultPoller poller = AuthResultPoller.getInstance();
        poller.register(pendingAuth("left-behind", System.currentTimeMillis() + 60000));
        // Kept to check that re-init shuts this very executor down and that a later registration
        // replaces it.
        ScheduledExecutorService running = poller.executor;
        Thread.sleep(1000); // the first poll is under way

        JDSmartSDK.getInstance().init(app, "other-app-key", "tv-ssid-2");
        assertEquals("other-app-key", AppManager.getInstance().getAppKey());
        assertEquals("tv-ssid-2", AppManager.getInstance().getDeviceId());
        // Re-init shuts the executor down and sets the pending list to null.
        assertTrue(running.isShutdown());
        assertNull(poller.pendingList);
        // its answer still reaches the entry's callback
        await(() -> results.containsKey("left-behind"));

        // Registering after the reset starts a new executor, and the never-issued code again ends
        // with 30004.
        poller.register(pendingAuth("after-reset", System.currentTimeMillis() + 60000));
        assertNotSame(running, poller.executor);
        await(() -> results.containsKey("after-reset"));
        assertEquals("30004", results.get("after-reset").getCode());
    }
}
