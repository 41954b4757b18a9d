/*
 * SERVER STAND-IN (not part of the app): a small HTTP server on this machine that answers the app's server calls with
 * the fields the app reads. The app's server address is a setting (the stand-in phone's --server option), so every
 * URL the app builds lands here; the path's last segment picks the endpoint. A call it does not serve answers 404,
 * which the app handles as a server error.
 *   stubs/start-server [--port N] [--version-answer ok|no-mediation|no-block|update|garbage]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class ServerStandIn {

    private final HttpServer http;
    /** How the version / mediation check answers: ok, no-mediation, no-block, update or garbage. */
    public volatile String versionAnswer = "ok";
    /** Transfer reports the phones posted (user_transfer_new.php, transfer_details.php), oldest first. */
    public final List<Map<String, String>> reports = new ArrayList<>();
    /** The receivers' pairing codes: code -> [QR content, time given]. */
    private final Map<String, Object[]> codes = new LinkedHashMap<>();
    /** How long a pairing code may be used. */
    public volatile long codeLifetimeMillis = 10 * 60 * 1000L;

    /** Events the app logged (log_event.php), oldest first. */
    public final List<Map<String, String>> events = new ArrayList<>();

    public ServerStandIn(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    public ServerStandIn start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The address to hand to the app: http://127.0.0.1:PORT/ */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        String answer = "ok";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--version-answer")) answer = args[i + 1];
        }
        ServerStandIn server = new ServerStandIn(port).start();
        server.versionAnswer = answer;
        System.out.println("server stand-in at " + server.url() + " (version answer: " + answer + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> p = params(ex);
        System.out.println("server: " + path + " " + p);
        String reply = answer(endpoint, p);
        byte[] body = (reply == null ? "not served: " + endpoint : reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply != null && reply.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The reply for one call, or null when the endpoint is not served. */
    String answer(String endpoint, Map<String, String> p) {
        switch (endpoint) {
            case "app_version_handling_custom.php":
                return versionCheck();
            case "transfer_estimation.php":
                return "{\"success\":1,\"detail\":" + estimation() + "}";
            case "auth_auto.php":
                return autoLogin(p);
            case "connection_activation_code.php":
                return activationCode(p);
            case "user_transfer_new.php":
            case "transfer_details.php":
                synchronized (reports) {
                    reports.add(p);
                    return "{\"success\":1,\"user_transfer_id\":" + reports.size() + "}";
                }
            case "log_event.php":
                synchronized (events) {
                    events.add(p);
                }
                return "{\"success\":1}";
            default:
                return null;
        }
    }

    private String versionCheck() {
        switch (versionAnswer) {
            case "update":
                return "{\"success\":0,\"description\":\"update required\"}";
            case "no-block":
                return "{\"success\":1,\"description\":\"ok\"}";
            case "garbage":
                return "not json";
            case "no-mediation":
                return "{\"success\":1,\"mediation\":{\"mediation_network\":\"none\",\"click_limit\":5,"
                        + "\"time_limit\":86400000,\"cache_ad\":false}}";
            default:
                return "{\"success\":1,\"description\":\"ok\",\"mediation\":{\"mediation_network\":\"custom\",\"custom\":{"
                        + "\"banner\":{\"id\":\"banner-1\",\"network\":\"admob\",\"duration\":30000},"
                        + "\"static_interstitial\":{\"id\":\"interstitial-1\",\"network\":\"admob\"},"
                        + "\"rewarded\":{\"id\":\"rewarded-1\",\"network\":\"admob\",\"duration\":30000}},"
                        + "\"click_limit\":5,\"time_limit\":86400000,\"cache_ad\":true}}";
        }
    }

    /**
     * The receiver posts its QR content (qr_code) and gets a 6-digit code; the sender posts that code
     * (activation_code) and gets the QR content back. An old code answers -2, an unknown one 0.
     */
    private synchronized String activationCode(Map<String, String> p) {
        if (p.containsKey("qr_code")) {
            String code = String.format("%06d", (Math.abs(p.get("qr_code").hashCode()) + codes.size()) % 1000000);
            codes.put(code, new Object[]{p.get("qr_code"), System.currentTimeMillis()});
            return "{\"success\":1,\"code\":\"" + code + "\"}";
        }
        Object[] entry = codes.get(p.getOrDefault("activation_code", ""));
        if (entry == null) {
            return "{\"success\":0,\"description\":\"unknown code\"}";
        }
        if (System.currentTimeMillis() - (Long) entry[1] > codeLifetimeMillis) {
            return "{\"success\":-2,\"description\":\"code expired\"}";
        }
        return "{\"success\":1,\"qr_code\":" + "\"" + ((String) entry[0]).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" + "}";
    }

    /** Seconds per item (or per byte, for files) of each category, from one Android phone to another. */
    private static String estimation() {
        String[][] rows = {{"Contacts", "0.02", "count"}, {"Calendars", "0.05", "count"}, {"Applications", "0.5", "count"},
                {"Pictures", "0.00000002", "size_in_byte"}, {"Videos", "0.00000002", "size_in_byte"},
                {"Audio", "0.00000002", "size_in_byte"}, {"Files", "0.00000002", "size_in_byte"}};
        StringBuilder sb = new StringBuilder("[");
        for (String[] r : rows) {
            if (sb.length() > 1) sb.append(',');
            sb.append("{\"name\":\"").append(r[0]).append("\",\"est_time\":").append(r[1]).append(",\"")
                    .append(r[2]).append("\":1}");
        }
        return sb.append(']').toString();
    }

    /** The receiver's / sender's automatic sign-in: a signed-in trial user of the shape the app reads. */
    private static String autoLogin(Map<String, String> p) {
        return "{\"success\":\"1\",\"description\":\"\",\"user_type\":\"Play\",\"in_app_user\":false,\"token\":\"t-"
                + Math.abs((p.getOrDefault("imei", "") + p.getOrDefault("model", "")).hashCode())
                + "\",\"user_login_id\":\"" + Math.abs(p.getOrDefault("imei", "").hashCode())
                + "\",\"internet_use\":true,\"show_warning\":false,\"is_limited\":true,\"dont_calculate_space\":false,"
                + "\"wifi_direct\":false,\"cap_list\":[\"Contacts\",\"Calendars\",\"Applications\",\"Pictures\",\"Videos\","
                + "\"Audio\",\"Files\"]}";
    }

    /** The form fields of a POST body and the query string. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) decode(q, p);
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            String body = buf.toString(StandardCharsets.UTF_8);
            if (!body.isEmpty() && !body.startsWith("{")) decode(body, p);
            else if (!body.isEmpty()) p.put("json", body);
        }
        return p;
    }

    private static void decode(String form, Map<String, String> p) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }
}
