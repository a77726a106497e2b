/*
 * Keeps a persisted host-to-IP map for a fixed set of hosts and rewrites URLs to use the cached
 * IP. refreshDns asks a resolver for all hosts in one signed request and saves each answer,
 * stamped with its arrival time, in the "http_dns" store keyed by host. resolveUrl reads those
 * entries and starts a new refresh when one is stale. The refreshing flag keeps a second refresh
 * from starting while one is pending.
 */
package com.jd.smartcloudmobilesdk.net;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.jd.smartcloudmobilesdk.init.JDSmartSDK;
import com.jd.smartcloudmobilesdk.utils.Md5Utils;
import com.jd.smartcloudmobilesdk.utils.PrefsUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DnsCache {

    private static final String[] smartHosts = {
            "api.vendor.example",
            "gateway.vendor.example",
            "appgateway.vendor.example",
            "live.vendor.example",
            "pages.cdn.example",
    };

    private boolean refreshing;

    private DnsCache() {

    }

    private static final class DnsCacheHolder {
        private static final DnsCache INSTANCE = new DnsCache();
    }

    public static DnsCache getInstance() {
        return DnsCacheHolder.INSTANCE;
    }

    /**
     * Returns "" for empty input, and returns the url unchanged when there is no cached entry, no
     * ip, or any exception. A url with no parseable host, such as a bare host name, is itself used
     * as the lookup key. A stale entry is still used for this call; the refresh it starts only
     * helps later calls. Example: ttl 600 and an entry saved 500000 ms ago exceed the 450000 ms
     * limit, so a refresh starts.
     */
    public final String resolveUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String host = Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) {
            host = url;
        }
        try {
            Context appContext = JDSmartSDK.getInstance().getContext();
            String hostInfo = PrefsUtil.get(appContext, "http_dns", host, "");
            if (TextUtils.isEmpty(hostInfo)) return url;

            JSONObject jsonObject = new JSONObject(hostInfo);
            int ttl = jsonObject.optInt("ttl");
            long time = jsonObject.optLong("time");
            long currentTimeMillis = System.currentTimeMillis();
            // Refresh once 75% of the cached entry's TTL has elapsed
            if (currentTimeMillis - time > ttl * 0.75 * 1000) {
                refreshDns();
            }
            String newHost = jsonObject.optString("ip");

            if (TextUtils.isEmpty(newHost)) return url;

            // String.replace swaps every occurrence of the host text in the url, not only the
            // authority part.
            url = url.replace(host, newHost);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Hosts are joined as "a,b,c" with no trailing comma. The sign is the MD5 of the hosts, the
     * secret and the same millisecond time sent as t, joined with dashes.
     */
    public final void refreshDns() {
        if (refreshing) return;
        refreshing = true;
        final StringBuilder sb = new StringBuilder();
        int count = smartHosts.length;
        for (int i = 0; i < count; i++) {
            String host = smartHosts[i];
            sb.append(host);
            if (i != count - 1) {
                sb.append(",");
            }
        }
        String dnsHosts = sb.toString();

        long currentTimeMillis = System.currentTimeMillis();
        String signSecret = "YOUR_DNS_SIGN_SECRET";
        String signRule = dnsHosts + "-" + signSecret + "-" + currentTimeMillis;
        String sign = Md5Utils.md5Hex(signRule);
        Map<String, Object> params = new HashMap<>(3);
        params.put("dn", dnsHosts);
        params.put("t", currentTimeMillis);
        params.put("s", sign);
        Map<String, String> headers = new HashMap<>(1);
        // The request goes to an IP literal, so the resolver's host name travels in the Host
        // header instead.
        headers.put("Host", "resolver.vendor.example");

        String url = "http://203.0.113.10/105/d";

        HttpApi.getWithObjectParams(false, url, headers, params, new ResponseCallback() {
            @Override
            public void onSuccess(String responseInfo) {
                // The flag is cleared before parsing, so a malformed response cannot leave
                // refreshes blocked. Each element must be an object carrying "host"; a non-object
                // element throws, and the catch skips the rest of the array.
                refreshing = false;
                try {
                    JSONArray jsonArray = new JSONArray(responseInfo);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        jsonObject.put("time", System.currentTimeMillis());
                        PrefsUtil.put(JDSmartSDK.getInstance().getContext(),
                                "http_dns", jsonObject.optString("host"),
                                jsonObject.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String responseInfo) {
                refreshing = false;
            }
        });
    }
}
