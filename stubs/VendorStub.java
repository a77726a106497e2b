/*
 * Stand-in for the vendor's servers, which can't be reached from here: the HTTP-DNS resolver, the
 * certificate service and app validation on api.vendor.example, the open API on open-api.example,
 * and a file host for plain GETs and downloads. It is not the vendor's code.
 *
 * An HTTP proxy on 127.0.0.1:PORT; point the SDK at it with the JVM's proxy settings
 * (http.proxyHost/http.proxyPort, https.proxyHost/https.proxyPort). HTTPS arrives as CONNECT and is
 * served with a self-signed certificate made at start, whose public key and key store (PKCS12, password
 * "vendorstub") are printed.
 *
 *   java stubs/VendorStub.java PORT [DIR]
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Acts as an HTTP proxy on the loopback address that answers requests itself instead of forwarding
 * them. main first makes a self-signed RSA key pair with keytool, then prints three lines in
 * order: the port, the hex-encoded public key and the key store path. After that it serves each
 * accepted connection on its own thread. serve reads one request; for CONNECT it replies 200 and
 * runs TLS over the same socket, then reads the tunnelled request from it. handle merges query and
 * body parameters, then routes by path to one of: the fixed JSON answers, the QR-code sign-in in
 * openApi, or a file under the served folder. The issued map is shared by all connection threads,
 * and a code is dropped after its second poll.
 */
public class VendorStub {

    static final String SUBJECT = "CN=*.vendor.example, O=Example Vendor Co.\\, Ltd., L=city, ST=state, C=CN";
    static final char[] PASSWORD = "vendorstub".toCharArray();

    static Path dir;
    static SSLContext tls;
    /** auth codes issued by getqrcode, with how many times getresult has asked for each */
    static final Map<String, Integer> issued = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        dir = Paths.get(args.length > 1 ? args[1] : ".").toAbsolutePath().normalize();
        Path keyStoreFile = Files.createTempDirectory("vendorstub").resolve("stub.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keyStoreFile.toString(), "-storetype", "PKCS12",
                "-storepass", new String(PASSWORD), "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", SUBJECT, "-ext", "SAN=dns:*.vendor.example,dns:open-api.example")
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        StringBuilder keyHex = new StringBuilder();
        for (byte b : keyStore.getCertificate("stub").getPublicKey().getEncoded()) {
            keyHex.append(String.format("%02X", b));
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("port " + server.getLocalPort());
        System.out.println("cert_public_key " + keyHex);
        System.out.println("trust_store " + keyStoreFile);
        System.out.flush();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    /**
     * A usual HTTP/1.1 proxy keeps a connection open for further requests, but this one serves a
     * single request per connection or per CONNECT tunnel. Every answer is sent with Connection:
     * close, and the socket is then closed.
     */
    static void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = readHeaders(in);
            if ("CONNECT".equals(requestLine[0])) {
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, null, s.getPort(), false)) {
                    ssl.setUseClientMode(false);
                    InputStream sslIn = ssl.getInputStream();
                    String[] line = readLine(sslIn).split(" ");
                    handle(line[0], line[1], readHeaders(sslIn), sslIn, ssl.getOutputStream());
                }
            } else {
                handle(requestLine[0], requestLine[1], headers, in, s.getOutputStream());
            }
        } catch (Exception e) {
            System.err.println("vendorstub: " + e);
        }
    }

    static void handle(String method, String target, Map<String, String> headers, InputStream in, OutputStream out)
            throws IOException {
        URI uri = URI.create(target);
        Map<String, String> params = parseQuery(uri.getRawQuery());
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        if (length > 0) {
            params.putAll(parseQuery(new String(in.readNBytes(length), StandardCharsets.UTF_8)));
        }
        String path = uri.getPath();
        switch (path) {
            case "/105/d":
                respond(out, 200, "application/json", resolve(params.getOrDefault("dn", "")).getBytes(StandardCharsets.UTF_8));
                break;
            case "/c/service/getLastCertificateByDomainV2":
                // the real answer is signed with the vendor's private key: this stand-in has none to give
                respondJson(out, "{\"status\":\"1\",\"error\":{\"errorInfo\":\"no vendor-signed certificate in the stand-in\"}}");
                break;
            case "/validate/validateApp":
                // app validation is the SDK's licence check: the stand-in refuses every app
                respondJson(out, "{\"code\":403,\"msg\":\"app not validated by the stand-in\"}");
                break;
            case "/endpoint":
                respondJson(out, openApi(params.getOrDefault("method", ""), params.getOrDefault("param_json", "{}")));
                break;
            default:
                Path file = dir.resolve(path.substring(1)).normalize();
                if ("GET".equals(method) && file.startsWith(dir) && Files.isRegularFile(file)) {
                    respond(out, 200, "application/octet-stream", Files.readAllBytes(file));
                } else {
                    respond(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
        }
    }

    /** HTTP-DNS: each name looked up with this machine's resolver; those that don't resolve are left out */
    static String resolve(String names) {
        StringBuilder sb = new StringBuilder("[");
        for (String name : names.split(",")) {
            try {
                String ip = InetAddress.getByName(name.trim()).getHostAddress();
                if (sb.length() > 1) sb.append(',');
                sb.append("{\"host\":").append(quote(name.trim())).append(",\"ip\":").append(quote(ip)).append(",\"ttl\":300}");
            } catch (IOException e) {
                // not resolvable here
            }
        }
        return sb.append(']').toString();
    }

    /**
     * Open API: QR-code sign-in that answers "waiting" (a result without data) to the first poll of an
     * issued code and confirms on the second
     */
    static String openApi(String method, String paramJson) {
        switch (method) {
            case "jingdong.smart.api.auth.getqrcode": {
                String authCode = UUID.randomUUID().toString().replace("-", "");
                issued.put(authCode, 0);
                return envelope(method, "{\"auth_code\":" + quote(authCode) + ",\"expires_in\":\"300\"}");
            }
            case "jingdong.smart.api.auth.getresult": {
                Matcher m = Pattern.compile("\"user_qrcode\"\\s*:\\s*\"([^\"]*)\"").matcher(paramJson);
                String qrcode = m.find() ? m.group(1) : "";
                Integer polls = issued.get(qrcode);
                if (polls == null) {
                    return error(30004, "未找到二维码对应信息");
                }
                if (polls == 0) {
                    issued.put(qrcode, 1);
                    return answer(method, "{\"code\":\"30002\",\"errorMsg\":\"等待用户扫码\"}");
                }
                issued.remove(qrcode);
                String uid = String.valueOf(Math.abs(qrcode.hashCode()));
                return envelope(method, "{\"access_token\":" + quote(UUID.randomUUID().toString())
                        + ",\"refresh_token\":" + quote(UUID.randomUUID().toString())
                        + ",\"expires_in\":\"86400\",\"time\":" + quote(String.valueOf(System.currentTimeMillis()))
                        + ",\"uid\":" + quote(uid) + ",\"user_nick\":" + quote("user" + uid) + "}");
            }
            default:
                return error(40001, "stand-in has no method " + method);
        }
    }

    static String envelope(String method, String data) {
        return answer(method, "{\"code\":\"200\",\"errorMsg\":\"\",\"data\":" + data + "}");
    }

    static String answer(String method, String result) {
        return "{\"" + method.replace('.', '_') + "_response\":{\"result\":" + quote(result) + "}}";
    }

    static String error(int code, String zhDesc) {
        return "{\"error_response\":{\"code\":" + code + ",\"zh_desc\":" + quote(zhDesc) + "}}";
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static void respondJson(OutputStream out, String json) throws IOException {
        respond(out, 200, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static void respond(OutputStream out, int status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return headers;
    }

    /** one CRLF-ended line, read byte by byte so that nothing past it is taken from the socket */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) throw new IOException("connection closed");
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
