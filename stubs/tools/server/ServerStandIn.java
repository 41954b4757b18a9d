/*
 * SERVER STAND-IN (not part of the app): a small HTTP server on this machine that answers the app's server calls with
 * the fields the app reads. The app's server address is a setting (the stand-in phone's --server option), so every
 * URL the app builds lands here; the path's last segment picks the endpoint. A call it does not serve answers 404,
 * which the app handles as a server error.
 * Reports (app_error_logs.php) are kept in memory.
 *   stubs/start-server [--port N] [--version-answer ok|no-mediation|no-block|update|garbage] [--min-version V]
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
    /** The oldest app version served (e.g. 2.4.96); an older posted version_number is told to update. Null: any. */
    public volatile String minVersion;
    /** Transfer reports the phones posted (user_transfer_new.php, transfer_details.php), oldest first. */
    public final List<Map<String, String>> transferReports = new ArrayList<>();
    /** The receivers' pairing codes: code -> [QR content, time given]. */
    private final Map<String, Object[]> codes = new LinkedHashMap<>();
    /** How long a pairing code may be used. */
    public volatile long codeLifetimeMillis = 10 * 60 * 1000L;

    /** Events the app logged (log_event.php), oldest first. */
    public final List<Map<String, String>> events = new ArrayList<>();
    /** The cloud service (accounts, their devices and each device's backup bucket); see Cloud. */
    public final Cloud cloud = new Cloud(this);
    /** Error and feedback reports the app sent (app_error_logs.php), oldest first. */
    public final List<Map<String, String>> reports = new ArrayList<>();
    /** The relay for internet transfers (device list, sessions, message queues, uploaded files); see Relay. */
    public final Relay relay = new Relay();
    /** Data-recovery vouchers registered with their device's push token (register_push_notification.php). */
    public final Map<String, String> vouchers = new LinkedHashMap<>();
    /** The lines a screenless sender posted (push_notification_history.php), oldest first. */
    public final List<Map<String, String>> pushHistory = new ArrayList<>();

    public ServerStandIn(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    private static ServerStandIn shared;

    /** The stand-in the tests share, on the port the build reserved for it (test.server.port). */
    public static synchronized ServerStandIn forTests() throws IOException {
        if (shared == null) shared = new ServerStandIn(Integer.getInteger("test.server.port")).start();
        return shared;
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
        String answer = "ok", minVersion = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--version-answer")) answer = args[i + 1];
            else if (args[i].equals("--min-version")) minVersion = args[i + 1];
        }
        ServerStandIn server = new ServerStandIn(port).start();
        server.versionAnswer = answer;
        server.minVersion = minVersion;
        System.out.println("server stand-in at " + server.url() + " (version answer: " + answer + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        byte[] file = relay.file(path);
        if (file != null) {
            relay.serve(ex, file);
            return;
        }
        Map<String, String> p = endpoint.equals("transfer_fileupload.php") ? relay.upload(ex) : params(ex);
        System.out.println("server: " + path + " " + p);
        String reply = answer(endpoint, p);
        byte[] body = (reply == null ? "not served: " + endpoint : reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply != null && reply.startsWith("{") ? "application/json"
                : reply != null && reply.startsWith("<") ? "text/html" : "text/plain");
        ex.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The reply for one call, or null when the endpoint is not served. */
    String answer(String endpoint, Map<String, String> p) {
        switch (endpoint) {
            case "app_version_handling_custom.php":
                return versionCheck(p.getOrDefault("version_number", ""));
            case "transfer_estimation.php":
                return "{\"success\":1,\"detail\":" + estimation(p.getOrDefault("capability_list", "[]")) + "}";
            case "auth_auto.php":
                return autoLogin(p);
            // the licence server: every licence login, promo code, purchase registration and refund is refused
            case "auth.php":
            case "getProductId.php":
                return "false";
            case "inapp_users.php":
                return "{\"success\":\"0\"}";
            case "auth_refund.php":
                return "{\"success\":\"0\",\"description\":\"refused\"}";
            case "connection_activation_code.php":
                synchronized (relay) {
                    if (relay.isDevice(p.get("activation_code"))) return relay.answer(endpoint, p);
                }
                return activationCode(p);
            case "channel.php":
            case "connect_polling.php":
            case "connect.php":
            case "approval_polling.php":
            case "transfer.php":
            case "receive.php":
            case "disconnect.php":
            case "transfer_fileupload.php":
            case "transfer_filedelete.php":
                synchronized (relay) {
                    return relay.answer(endpoint, p);
                }
            case "register_push_notification.php":
                if (p.getOrDefault("voucher", "").isEmpty() || p.getOrDefault("token", "").isEmpty()) {
                    return "{\"success\":\"0\",\"description\":\"A voucher and a push token are required.\"}";
                }
                synchronized (vouchers) {
                    vouchers.put(p.get("voucher"), p.get("token"));
                }
                return "{\"success\":\"1\",\"description\":\"Your voucher is registered.\"}";
            case "push_notification_verification.php":
                synchronized (vouchers) {
                    return vouchers.containsKey(p.getOrDefault("voucher", ""))
                            ? "{\"success\":\"1\",\"description\":\"This device is verified.\"}"
                            : "{\"success\":\"0\",\"description\":\"This voucher is not registered.\"}";
                }
            case "push_notification_history.php":
            case "push_notification_confirmation.php":
                synchronized (pushHistory) {
                    pushHistory.add(p);
                }
                return "{\"success\":\"1\"}";
            case "user_transfer_new.php":
            case "transfer_details.php":
                synchronized (transferReports) {
                    transferReports.add(p);
                    return "{\"success\":1,\"user_transfer_id\":" + transferReports.size() + "}";
                }
            case "log_event.php":
                synchronized (events) {
                    events.add(p);
                }
                return "{\"success\":1}";
            case "create_account":
            case "auth_c":
            case "sync":
            case "update_push_token":
            case "storage_calculations":
            case "account_update_c":
            case "storage_package_details":
            case "delete_account":
            case "delete_bucket":
            case "empty_bucket":
            case "restore_options":
            case "unschedule_backup":
            case "log":
            case "put_object":
            case "list_objects":
            case "get_object":
            case "index.php":
                synchronized (cloud) {
                    return cloud.answer(endpoint, p);
                }
            case "app_error_logs.php":
                return errorReport(p);
            default:
                return null;
        }
    }

    /** -1, 0 or 1 as version a ("2.4.95_325") is older than, the same as or newer than b, part by part. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("[._]"), y = b.split("[._]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length && x[i].matches("\\d+") ? Long.parseLong(x[i]) : 0, v = i < y.length && y[i].matches("\\d+") ? Long.parseLong(y[i]) : 0;
            if (u != v) return u < v ? -1 : 1;
        }
        return 0;
    }

    private String versionCheck(String version) {
        String answer = minVersion != null && compareVersions(version, minVersion) < 0 ? "update" : versionAnswer;
        switch (answer) {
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

    /** Milliseconds per item (count) or per byte (size_in_byte) of each posted category, from one phone to another. */
    private static String estimation(String capabilityList) {
        java.util.Set<String> posted = new java.util.HashSet<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"").matcher(capabilityList);
        while (m.find()) posted.add(m.group(1));
        String[][] rows = {{"Contacts", "20", "count"}, {"Calendars", "40", "count"}, {"Call Logs", "10", "count"},
                {"SMS", "10", "count"}, {"MMS", "200", "count"}, {"Bookmarks", "10", "count"}, {"Memos", "20", "count"},
                {"Settings", "50", "count"}, {"Applications", "800", "count"}, {"Pictures", "0.0001", "size_in_byte"},
                {"Videos", "0.0001", "size_in_byte"}, {"Audio", "0.0001", "size_in_byte"}, {"Files", "0.0001", "size_in_byte"}};
        StringBuilder sb = new StringBuilder("[");
        for (String[] r : rows) {
            if (!posted.contains(r[0])) continue;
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

    /** Stores a report that names its kind (tag) and the sender's e-mail; success "1" or "0" with des. */
    private String errorReport(Map<String, String> p) {
        if (p.getOrDefault("tag", "").isEmpty() || p.getOrDefault("email", "").isEmpty()) {
            return "{\"success\":\"0\",\"des\":\"tag and email are required\"}";
        }
        synchronized (reports) {
            reports.add(p);
        }
        return "{\"success\":\"1\",\"des\":\"report received\"}";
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

    /**
     * The cloud account service under sandbox_c/ (api/v3/ and web/): accounts made by create_account and checked by
     * auth_c, each account's devices (subscriptions) and each device's bucket of backed-up records, all in memory.
     * A device is protected only by a paid subscription; the payment page (web/index.php) takes no payment and
     * account_update_c accepts no code, so over HTTP no device ever becomes protected (only a test can set a paid
     * plan, with its own code).
     */
    public static final class Cloud {
        static final long GB = 1L << 30;
        static final int[] TIERS_GB = {16, 32, 64, 128, 256, 512, 1024};

        static final class Account {
            String email, username, password, token;
            long id;
            final List<Map<String, Object>> devices = new ArrayList<>();
        }

        /** One stored version of a record: put_object adds one, list_objects shows the newest of each key. */
        static final class Stored {
            String key, capability, bucket, localPath, serverPath, data;
        }

        private final ServerStandIn server;
        final List<Account> accounts = new ArrayList<>();
        private final Map<String, List<Stored>> buckets = new LinkedHashMap<>();
        /** log and unschedule_backup calls, oldest first. */
        public final List<Map<String, String>> logs = new ArrayList<>();
        long nextId = 1;

        Cloud(ServerStandIn server) {
            this.server = server;
        }

        String answer(String endpoint, Map<String, String> p) {
            switch (endpoint) {
                case "create_account":
                    return createAccount(p.getOrDefault("email", "").trim(), p.getOrDefault("username", "").trim(),
                            p.getOrDefault("password", ""));
                case "auth_c":
                    return signIn(p.getOrDefault("username", "").trim(), p.getOrDefault("password", ""));
                case "storage_calculations":
                    return plansFor(p);
                case "index.php":
                    return paymentPage(p);
            }
            Account account = byToken(p.containsKey("token") ? p.get("token") : p.get("user_token"));
            if (account == null) {
                return fail("0", "Your session has expired. Please log in again.");
            }
            Map<String, Object> device = device(account, p.get("device_token"));
            switch (endpoint) {
                case "sync":
                    return "{\"success\":\"1\",\"user_subscriptions\":" + json(account.devices) + "}";
                case "update_push_token":
                    if (device == null) return fail("0", "Unknown device.");
                    device.put("push_token", p.getOrDefault("push_token", ""));
                    return "{\"success\":\"1\"}";
                case "account_update_c":
                    return fail("0", "This code is not valid.");
                case "storage_package_details":
                    Map<String, Object> plan = plan(parseLong(p.get("pkg_id")));
                    return plan == null ? fail("0", "This package does not exist.")
                            : "{\"success\":\"1\",\"package_detail\":" + json(plan) + "}";
                case "delete_account":
                    for (Map<String, Object> d : account.devices) buckets.remove((String) d.get("instance_token"));
                    accounts.remove(account);
                    return "{\"success\":\"1\",\"description\":\"Your account has been deleted.\"}";
                case "delete_bucket":
                    if (device == null) return fail("0", "This device is not in your account.");
                    account.devices.remove(device);
                    buckets.remove(p.get("device_token"));
                    return "{\"success\":\"1\",\"description\":\"The device and its backup have been deleted.\"}";
                case "empty_bucket":
                    if (device == null) return fail("0", "This device is not in your account.");
                    return emptyBucket(p.get("device_token"), p.get("operation"));
                case "restore_options":
                    if (device == null) return fail("0", "This device is not in your account.");
                    List<Object> categories = new ArrayList<>();
                    for (Stored o : newest(p.get("device_token"), null)) {
                        if (!categories.contains(o.capability)) categories.add(o.capability);
                    }
                    return "{\"success\":1,\"data\":" + json(categories) + "}";
                case "unschedule_backup":
                case "log":
                    Map<String, String> entry = new LinkedHashMap<>(p);
                    entry.put("endpoint", endpoint);
                    logs.add(entry);
                    return "{\"success\":\"1\"}";
                case "put_object":
                    if (device == null || !Integer.valueOf(1).equals(device.get("active"))) {
                        return fail("0", "This device is not protected.");
                    }
                    return putObject(p);
                case "list_objects":
                    if (device == null) return fail("0", "This device is not in your account.");
                    List<Object> rows = new ArrayList<>();
                    for (Stored o : newest(p.get("device_token"), p.get("capability"))) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("key", o.key);
                        row.put("capability", o.capability);
                        row.put("bucket_id", o.bucket);
                        row.put("local_path", o.localPath);
                        row.put("server_path", o.serverPath);
                        rows.add(row);
                    }
                    return "{\"success\":\"1\",\"data\":" + json(rows) + "}";
                case "get_object":
                    if (device == null) return fail("0", "This device is not in your account.");
                    for (Stored o : buckets.getOrDefault(p.get("device_token"), new ArrayList<>())) {
                        if (o.serverPath.equals(p.get("server_path"))) {
                            return "{\"success\":\"1\",\"data\":" + json(o.data) + "}";
                        }
                    }
                    return fail("0", "Not found.");
                default:
                    return null;
            }
        }

        private String createAccount(String email, String username, String password) {
            if (email.isEmpty() || username.isEmpty() || password.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return fail("0", "Email, username and password are required.");
            }
            for (Account a : accounts) {
                if (a.email.equalsIgnoreCase(email) || a.username.equalsIgnoreCase(username)) {
                    return fail("-3", "This email or username is already registered.");
                }
            }
            Account account = new Account();
            account.id = nextId++;
            account.email = email;
            account.username = username;
            account.password = password;
            accounts.add(account);
            return "{\"success\":\"1\",\"description\":\"Your account has been created. You can log in now.\"}";
        }

        private String signIn(String name, String password) {
            for (Account a : accounts) {
                if ((a.email.equalsIgnoreCase(name) || a.username.equalsIgnoreCase(name)) && a.password.equals(password)) {
                    if (a.token == null) a.token = "u-" + a.id + "-" + Long.toHexString(System.nanoTime());
                    String base = server.url() + "sandbox_c/api/v3/";
                    return "{\"success\":\"1\",\"user_token\":" + json(a.token) + ",\"email\":" + json(a.email)
                            + ",\"login_id\":" + json(a.username) + ",\"user_type\":\"in-app\",\"base_url\":" + json(base)
                            + ",\"base_url_backend\":" + json(base) + ",\"user_subscriptions\":" + json(a.devices) + "}";
                }
            }
            return fail("0", "Invalid username or password.");
        }

        /** The plans whose storage holds the phone's (storage in bytes): the smallest is the recommended one. */
        private String plansFor(Map<String, String> p) {
            if (byToken(p.get("token")) == null) return fail("0", "Your session has expired. Please log in again.");
            long storage = parseLong(p.get("storage"));
            List<Object> monthly = new ArrayList<>(), yearly = new ArrayList<>();
            for (int i = 0; i < TIERS_GB.length; i++) {
                if ((long) TIERS_GB[i] * GB >= storage || i == TIERS_GB.length - 1 && monthly.isEmpty()) {
                    monthly.add(plan(2L * i + 1));
                    yearly.add(plan(2L * i + 2));
                }
            }
            Map<?, ?> recommended = (Map<?, ?>) monthly.get(0);
            String message = "Your phone has " + (storage + GB - 1) / GB + " GB of storage. The " + recommended.get("plan_name")
                    + " plan protects all of it.";
            return "{\"success\":\"1\",\"message\":" + json(message) + ",\"recommended_monthly\":" + json(monthly.get(0))
                    + ",\"recommended_yearly\":" + json(yearly.get(0)) + ",\"custom_storage_monthly\":" + json(monthly)
                    + ",\"custom_storage_yearly\":" + json(yearly) + "}";
        }

        /** Plan ids: 2i+1 the monthly and 2i+2 the yearly plan of tier i. */
        static Map<String, Object> plan(long id) {
            int tier = (int) ((id - 1) / 2);
            if (id < 1 || tier >= TIERS_GB.length) return null;
            boolean yearly = id % 2 == 0;
            double monthlyPrice = Math.round((0.49 + TIERS_GB[tier] * 0.03) * 100) / 100.0;
            Map<String, Object> plan = new LinkedHashMap<>();
            plan.put("id", id);
            plan.put("plan_name", TIERS_GB[tier] + " GB");
            plan.put("paypal_plan_id", "P-" + id);
            plan.put("amount", yearly ? Math.round(monthlyPrice * 1000) / 100.0 : monthlyPrice);
            plan.put("billing_cycle", yearly ? "y" : "m");
            plan.put("storage", (long) TIERS_GB[tier] * GB);
            return plan;
        }

        /** The payment page: it shows the order and takes no payment, so it never leads to success.php. */
        private String paymentPage(Map<String, String> p) {
            return "<html><body><h1>Payment</h1><p>" + html(p.getOrDefault("amount", "")) + " " + html(p.getOrDefault("period", ""))
                    + " for " + html(p.getOrDefault("device_name", "")) + "</p><p>Payment is not available: the order stays"
                    + " unpaid.</p></body></html>";
        }

        private String emptyBucket(String bucket, String operation) {
            List<Stored> stored = buckets.getOrDefault(bucket, new ArrayList<>());
            if ("2".equals(operation)) {
                stored.clear();
                return "{\"success\":\"1\",\"description\":\"The backup of this device has been emptied.\"}";
            }
            List<Stored> newest = newest(bucket, null);
            stored.retainAll(newest);
            return "{\"success\":\"1\",\"description\":\"Older copies have been removed from the backup.\"}";
        }

        private String putObject(Map<String, String> p) {
            String bucket = p.get("device_token");
            List<Stored> stored = buckets.computeIfAbsent(bucket, b -> new ArrayList<>());
            Stored o = new Stored();
            o.key = p.getOrDefault("key", "");
            o.capability = p.getOrDefault("capability", "");
            o.bucket = bucket;
            o.localPath = p.getOrDefault("local_path", "");
            o.data = p.getOrDefault("data", "");
            o.serverPath = bucket + "/" + o.capability + "/" + (nextId++);
            stored.add(o);
            return "{\"success\":\"1\",\"server_path\":" + json(o.serverPath) + "}";
        }

        /** The newest version of each key in a bucket, of one capability or (null) all. */
        private List<Stored> newest(String bucket, String capability) {
            Map<String, Stored> byKey = new LinkedHashMap<>();
            for (Stored o : buckets.getOrDefault(bucket, new ArrayList<>())) {
                if (capability == null || capability.equals(o.capability)) {
                    byKey.remove(o.capability + "/" + o.key);
                    byKey.put(o.capability + "/" + o.key, o);
                }
            }
            return new ArrayList<>(byKey.values());
        }

        private Account byToken(String token) {
            for (Account a : accounts) {
                if (a.token != null && a.token.equals(token)) return a;
            }
            return null;
        }

        private static Map<String, Object> device(Account account, String deviceToken) {
            for (Map<String, Object> d : account.devices) {
                if (d.get("instance_token").equals(deviceToken)) return d;
            }
            return null;
        }

        private static long parseLong(String s) {
            try {
                return Long.parseLong(s == null ? "" : s.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        private static String fail(String code, String description) {
            return "{\"success\":\"" + code + "\",\"description\":" + json(description) + "}";
        }

        private static String html(String s) {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }

        /** JSON text of a string, number, map or list (of those). */
        static String json(Object v) {
            if (v == null) return "null";
            if (v instanceof Number || v instanceof Boolean) return v.toString();
            if (v instanceof Map) {
                StringBuilder sb = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (sb.length() > 1) sb.append(',');
                    sb.append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
                }
                return sb.append('}').toString();
            }
            if (v instanceof List) {
                StringBuilder sb = new StringBuilder("[");
                for (Object o : (List<?>) v) {
                    if (sb.length() > 1) sb.append(',');
                    sb.append(json(o));
                }
                return sb.append(']').toString();
            }
            StringBuilder sb = new StringBuilder("\"");
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            return sb.append('"').toString();
        }
    }

    /**
     * The relay for internet transfers, all in memory. A receiver registers on the device list (channel.php) and polls
     * for a sender (connect_polling.php); a sender lists the devices (channel.php list), opens a session with one's id
     * (connection_activation_code.php) and polls for the answer (approval_polling.php); the receiver approves or
     * refuses with its categories and permissions (connect.php). Then each side's packets (transfer.php, by the
     * session's id from the sender, by the device's id from the receiver) wait in the other side's queue; the receiver
     * fetches its own (receive.php) after the last one it has (session_id); the app's sender reads none (one-way).
     * disconnect.php closes the session (status 3); the receiver sees that once its queue is empty. Uploaded files are
     * served at their path until deleted.
     */
    public static final class Relay {
        static final class Device {
            String id, name;
            Session session;
            boolean gone;
        }

        static final class Session {
            String id, senderName, approve = "1", status = "1", capabilities = "", permissions = "";
            Device device;
            boolean announced;
            long nextMessage = 1;
            final List<Object[]> toReceiver = new ArrayList<>(), toSender = new ArrayList<>();
        }

        private final Map<String, Device> devices = new LinkedHashMap<>();
        private final Map<String, Session> sessions = new LinkedHashMap<>();
        private final Map<String, byte[]> files = new LinkedHashMap<>();
        private long next = 1;

        boolean isDevice(String id) {
            return id != null && devices.containsKey(id);
        }

        String answer(String endpoint, Map<String, String> p) {
            String id = p.getOrDefault("id", "");
            Device device = devices.get(id);
            Session session = device != null ? device.session : sessions.get(id);
            switch (endpoint) {
                case "channel.php":
                    if (p.containsKey("list")) {
                        List<Object> list = new ArrayList<>();
                        for (Device d : devices.values()) {
                            if (!d.gone && (d.session == null || d.session.approve.equals("1"))) {
                                Map<String, Object> row = new LinkedHashMap<>();
                                row.put("id", d.id);
                                row.put("name", d.name);
                                list.add(row);
                            }
                        }
                        return "{\"success\":1,\"list\":" + Cloud.json(list) + "}";
                    }
                    Device d = new Device();
                    d.id = "d" + next++;
                    d.name = p.getOrDefault("device_name", "");
                    devices.put(d.id, d);
                    return "{\"success\":1,\"id\":" + Cloud.json(d.id) + ",\"name\":" + Cloud.json(d.name) + "}";
                case "connection_activation_code.php":
                    Session s = new Session();
                    s.id = "s" + next++;
                    s.senderName = p.getOrDefault("device_name", "");
                    s.device = devices.get(p.get("activation_code"));
                    s.device.session = s;
                    sessions.put(s.id, s);
                    return "{\"success\":1,\"id\":" + Cloud.json(s.id) + "}";
                case "connect_polling.php":
                    if (session == null || session.announced || !session.approve.equals("1") || device == null) {
                        return "{\"success\":0}";
                    }
                    session.announced = true;
                    return "{\"success\":1,\"id\":" + Cloud.json(device.id) + ",\"name\":" + Cloud.json(session.senderName)
                            + ",\"supportedVersion\":1}";
                case "connect.php":
                    if (session == null) return "{\"success\":0,\"status\":\"3\"}";
                    session.approve = p.getOrDefault("approve", "3");
                    session.capabilities = p.getOrDefault("supportedCapabilitiesJson", "");
                    session.permissions = p.getOrDefault("permissions", "");
                    return "{\"success\":1,\"status\":" + Cloud.json(session.status) + "}";
                case "approval_polling.php":
                    if (session == null) return "{\"success\":0,\"approve\":\"3\",\"status\":\"3\"}";
                    return "{\"success\":1,\"approve\":" + Cloud.json(session.approve) + ",\"status\":" + Cloud.json(session.status)
                            + ",\"supportedCapabilitiesJson\":" + Cloud.json(session.capabilities) + ",\"permissions\":"
                            + Cloud.json(session.permissions) + "}";
                case "transfer.php":
                    if (session == null || session.status.equals("3")) return "{\"success\":0,\"status\":\"3\"}";
                    (device == null ? session.toReceiver : session.toSender)
                            .add(new Object[]{session.nextMessage++, p.getOrDefault("data", "")});
                    return "{\"success\":1,\"status\":" + Cloud.json(session.status) + "}";
                case "receive.php":
                    if (session == null) return "{\"success\":1,\"status\":3,\"list\":[]}";
                    long after = Cloud.parseLong(p.get("session_id"));
                    session.toReceiver.removeIf(m -> (Long) m[0] <= after);
                    List<Object> list = new ArrayList<>();
                    for (Object[] m : session.toReceiver) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("id", String.valueOf(m[0]));
                        row.put("data", m[1]);
                        list.add(row);
                    }
                    return "{\"success\":1,\"status\":" + session.status + ",\"list\":" + Cloud.json(list) + "}";
                case "disconnect.php":
                    if (device != null) device.gone = true;
                    if (session != null) session.status = "3";
                    return "{\"success\":1,\"status\":\"3\"}";
                case "transfer_fileupload.php":
                    return "{\"success\":1,\"path\":" + Cloud.json(p.get("path")) + ",\"description\":\"uploaded\"}";
                case "transfer_filedelete.php":
                    files.remove(p.getOrDefault("path", "").replaceFirst("^/", ""));
                    return "{\"success\":1}";
                default:
                    return null;
            }
        }

        /** Keeps an upload's body (the file) under a new path named after its Name header. */
        synchronized Map<String, String> upload(HttpExchange ex) throws IOException {
            String name = String.valueOf(ex.getRequestHeaders().getFirst("Name")).replaceAll("[/\\\\]", "_");
            String path = "relay/files/" + next++ + "/" + name;
            try (InputStream in = ex.getRequestBody()) {
                files.put(path, in.readAllBytes());
            }
            Map<String, String> p = new LinkedHashMap<>();
            p.put("path", path);
            return p;
        }

        synchronized byte[] file(String path) {
            return files.get(path.replaceFirst("^/", ""));
        }

        /** Sends an uploaded file, or the part a Range header asks for. */
        void serve(HttpExchange ex, byte[] file) throws IOException {
            String range = ex.getRequestHeaders().getFirst("Range");
            int from = 0, to = file.length - 1;
            if (range != null && range.startsWith("bytes=")) {
                String[] parts = range.substring(6).split("-", -1);
                from = (int) Cloud.parseLong(parts[0]);
                if (parts.length > 1 && !parts[1].isEmpty()) to = Math.min(to, (int) Cloud.parseLong(parts[1]));
            }
            if (from > to && file.length > 0) {
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.sendResponseHeaders(range == null ? 200 : 206, to - from + 1 > 0 ? to - from + 1 : -1);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(file, from, Math.max(0, to - from + 1));
            }
        }
    }
}
