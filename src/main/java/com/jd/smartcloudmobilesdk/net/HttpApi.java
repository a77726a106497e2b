/*
 * Runs the SDK's HTTP calls on a shared thread pool and reports each one through a
 * ResponseCallback: onStart, then onSuccess or onFailure, then onFinish. Every public static
 * method ends in request. request opens the connection through open, writes any body, and then
 * either returns the answer as UTF-8 text or saves the stream to a file. open swaps the host for
 * an address from DnsCache but keeps the name for the Host header and the certificate check. It
 * pins HTTPS through one lazily built socket factory, whose trust decisions are left to
 * ServerCertManager. HttpCallback turns a validation answer into the start of a download.
 */
package com.jd.smartcloudmobilesdk.net;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.utils.CommonUtil;
import com.jd.smartcloudmobilesdk.utils.JLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK的HTTP请求：先经HTTP-DNS解析域名，HTTPS连接固定校验服务端证书（证书服务除外），请求在后台线程执行
 */
public final class HttpApi {

    /**
     * The pool has no bound. Each request holds a worker while it connects and reads, so the
     * thread count grows with the number of requests in flight, and idle workers are reused.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Built once by getSslSocketFactory under the class lock, then shared by every pinned HTTPS
     * connection. It stays null until the first such connection.
     */
    private static SSLSocketFactory sslSocketFactory;

    public static void getWithObjectParams(boolean isUIContext, String url, Map<String, String> headers,
                                           Map<String, Object> params, ResponseCallback callback) {
        String query = encodeParams(params);
        if (!query.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        request(isUIContext, "GET", url, headers, null, null, callback);
    }

    /**
     * 参数按表单编码作为请求体POST
     */
    public static void postWithParams(boolean isUIContext, String url, Map<String, Object> params, ResponseCallback callback) {
        // encodeParams never returns null. Even null params give a non-null "" body, so the
        // request still opens an output stream and sends zero bytes.
        request(isUIContext, "POST", url, null, encodeParams(params), null, callback);
    }

    /**
     * Joins the entries as key=value pairs separated by '&', in the map's iteration order. Each
     * side is URL-encoded as UTF-8, so a space becomes '+'. A null value is sent as the text
     * "null" through String.valueOf. An encoding failure stops the loop and returns the pairs
     * built so far.
     */
    private static String encodeParams(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            try {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public static void getWithParams(boolean isUIContext, String url, Map<String, Object> params, ResponseCallback callback) {
        getWithObjectParams(isUIContext, url, null, params, callback);
    }

    /**
     * The body argument never reaches request; only url and headers do, so callers get a plain
     * GET.
     */
    public static void getWithBody(boolean isUIContext, String url, Map<String, String> headers, String body, ResponseCallback callback) {
        // HttpURLConnection发送带请求体的GET时会改为POST，故GET不发送请求体
        request(isUIContext, "GET", url, headers, null, null, callback);
    }

    public static void postWithBody(boolean isUIContext, String url, String body, ResponseCallback callback) {
        request(isUIContext, "POST", url, null, body, null, callback);
    }

    /**
     * 下载文件到saveDir/fileName，成功时回调文件路径
     */
    public static void download(String tag, String url, String saveDir, String fileName, ResponseCallback callback) {
        JLog.d(tag, "download " + url);
        // Callbacks always go to the main looper here. On success the result is the file's path:
        // saveDir ".../downloads" with fileName "fw.bin" gives ".../downloads/fw.bin".
        request(true, "GET", url, null, null, new File(saveDir, fileName), callback);
    }

    /**
     * Queues the whole exchange on EXECUTOR and returns at once; callback must be non-null.
     * Callbacks come in the order onStart, then exactly one of onSuccess or onFailure, then
     * onFinish. In UI mode both runnables are posted in order to the main looper's queue;
     * otherwise they run one after the other on the worker.
     */
    private static void request(final boolean isUIContext, final String method, final String url,
                                final Map<String, String> headers, final String body, final File saveFile,
                                final ResponseCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // onStart is posted, not awaited, so in UI mode it may run after the connection
                // has already started.
                dispatch(isUIContext, new Runnable() {
                    @Override
                    public void run() {
                        callback.onStart();
                    }
                });
                // success stays false unless a 2xx body is read or the file is written, so a
                // non-2xx status or an IOException ends in onFailure.
                boolean success = false;
                String result;
                try {
                    HttpURLConnection conn = open(url, headers);
                    conn.setRequestMethod(method);
                    // The body has to be written before getResponseCode, which sends the request
                    // and reads the status.
                    if (body != null) {
                        conn.setDoOutput(true);
                        OutputStream os = conn.getOutputStream();
                        os.write(body.getBytes("UTF-8"));
                        os.close();
                    }
                    int status = conn.getResponseCode();
                    // Any status outside 200–299 fails with the status and the server's reason
                    // phrase, e.g. "HTTP 404 " followed by that phrase. The error body is not
                    // read.
                    if (status < 200 || status >= 300) {
                        result = "HTTP " + status + " " + conn.getResponseMessage();
                    } else if (saveFile != null) {
                        InputStream is = conn.getInputStream();
                        // The outcome is saveStreamToFile's return value; false becomes the
                        // failure text "cannot write <path>".
                        success = CommonUtil.saveStreamToFile(is, saveFile.getPath());
                        is.close();
                        result = success ? saveFile.getPath() : "cannot write " + saveFile.getPath();
                    } else {
                        // The whole body is buffered in memory and decoded as UTF-8, whatever
                        // charset the server declares.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        InputStream is = conn.getInputStream();
                        CommonUtil.copyStream(is, bos);
                        is.close();
                        success = true;
                        result = bos.toString("UTF-8");
                    }
                    conn.disconnect();
                } catch (IOException e) {
                    // The failure text is the exception's class name and message, so a refused
                    // certificate shows the message thrown by the trust check.
                    result = e.toString();
                }
                final boolean isSuccess = success;
                final String responseInfo = result;
                dispatch(isUIContext, new Runnable() {
                    @Override
                    public void run() {
                        if (isSuccess) {
                            callback.onSuccess(responseInfo);
                        } else {
                            callback.onFailure(responseInfo);
                        }
                        callback.onFinish();
                    }
                });
            }
        });
    }

    /**
     * In UI mode the runnable is posted to a new Handler on the main looper and runs later on the
     * main thread. Otherwise it runs at once on the calling thread, which inside request is the
     * pool worker.
     */
    private static void dispatch(boolean isUIContext, Runnable runnable) {
        if (isUIContext) {
            new Handler(Looper.getMainLooper()).post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * 打开连接：域名换成HTTP-DNS的IP时保留原域名为Host，并按原域名校验证书
     */
    private static HttpURLConnection open(String url, Map<String, String> headers) throws IOException {
        String resolvedUrl = DnsCache.getInstance().resolveUrl(url);
        final String host = Uri.parse(url).getHost();
        boolean replaced = !resolvedUrl.equals(url);

        HttpURLConnection conn = (HttpURLConnection) new URL(resolvedUrl).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        // Caller headers are set first, so when the host was replaced, the Host set below
        // overrides any Host the caller passed.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        if (replaced) {
            conn.setRequestProperty("Host", host);
        }
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
            // 证书服务给出固定校验所用的证书，其连接按系统信任的CA校验
            if (!"/c/service/getLastCertificateByDomainV2".equals(Uri.parse(url).getPath())) {
                httpsConn.setSSLSocketFactory(getSslSocketFactory());
            }
            if (replaced) {
                // The verifier ignores the hostname it is given, which is the address. It checks
                // the session against the original host with the platform's default verifier.
                httpsConn.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
                    }
                });
            }
        }
        return conn;
    }

    /**
     * Builds the factory on first use; synchronized so that concurrent first requests create only
     * one. A GeneralSecurityException is wrapped in an IOException and nothing is stored, so the
     * next call tries again.
     */
    private static synchronized SSLSocketFactory getSslSocketFactory() throws IOException {
        if (sslSocketFactory == null) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        throw new CertificateException("client certificates are not accepted");
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        // A chain is accepted exactly when verifyServerCert returns normally. A
                        // CertificateException it throws aborts the handshake, and request
                        // receives that as an IOException.
                        ServerCertManager.ServerCertHolder.getInstance().verifyServerCert(chain);
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }}, null);
                sslSocketFactory = sslContext.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return sslSocketFactory;
    }

    /**
     * 应用未校验时的下载：校验通过（code为200）后记下校验结果并开始下载，否则回调下载失败
     */
    public static class HttpCallback extends ResponseCallback {

        /**
         * The download to start once validation passes; download receives that download's
         * callbacks.
         */
        private final String url;
        private final String saveDir;
        private final String fileName;
        private final ResponseCallback download;

        public HttpCallback(String url, String saveDir, String fileName, ResponseCallback download) {
            this.url = url;
            this.saveDir = saveDir;
            this.fileName = fileName;
            this.download = download;
        }

        /**
         * optInt reads "code" as a number and accepts both 200 and "200". Text that is not a JSON
         * object leaves code at 0. Only 200 marks the app validated, before the download starts.
         * Any other answer, e.g. {"code":403}, goes to onFailure with the full text.
         */
        @Override
        public void onSuccess(String responseInfo) {
            int code = 0;
            try {
                code = new JSONObject(responseInfo).optInt("code");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (code == 200) {
                AppManager.getInstance().setValidated(true);
                download("DOWN", url, saveDir, fileName, download);
            } else {
                onFailure(responseInfo);
            }
        }

        /**
         * Only download.onFailure is called, on the main thread; download gets no onStart or
         * onFinish on this path.
         */
        @Override
        public void onFailure(final String responseInfo) {
            dispatch(true, new Runnable() {
                @Override
                public void run() {
                    download.onFailure(responseInfo);
                }
            });
        }
    }
}
