package server;

import java.util.LinkedHashMap;
import java.util.Map;

/** TESTS ONLY: the paid state of a cloud device, which the server stand-in itself never grants. */
public final class PaidPlan {
    /**
     * A device of the account whose plan was paid (never reachable over HTTP: the server stand-in grants no plan):
     * the next sync or login lists it, and its bucket takes backups. Returns the device token.
     */
    public static String protectDevice(ServerStandIn.Cloud cloud, String email, String imei, String deviceName, long protectedStorage) {
        synchronized (cloud) {
            for (ServerStandIn.Cloud.Account a : cloud.accounts) {
                if (!a.email.equalsIgnoreCase(email)) continue;
                long id = cloud.nextId++;
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("id", id);
                d.put("user_plan_id", id);
                d.put("package_plan_id", 1L);
                d.put("user_id", a.id);
                d.put("instance_token", "d-" + id);
                d.put("subscription_token", "s-" + id);
                d.put("device_name", deviceName);
                d.put("phone_info", "{\"imei\":" + ServerStandIn.Cloud.json(imei) + ",\"os\":\"Android\",\"model\":" + ServerStandIn.Cloud.json(deviceName)
                        + ",\"timezone\":\"UTC\"}");
                d.put("protected_storage", protectedStorage);
                d.put("active", 1);
                java.time.LocalDateTime now = java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).withNano(0);
                java.time.format.DateTimeFormatter format = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                d.put("create_date", now.format(format));
                d.put("expiration_date", now.plusMonths(1).format(format));
                d.put("utc_create_date", now.toEpochSecond(java.time.ZoneOffset.UTC));
                d.put("date_time", now.toEpochSecond(java.time.ZoneOffset.UTC));
                d.put("plan_name", (protectedStorage + ServerStandIn.Cloud.GB - 1) / ServerStandIn.Cloud.GB + " GB");
                d.put("platform", "Android");
                d.put("billing_cycle", "m");
                d.put("amount", String.valueOf(ServerStandIn.Cloud.plan(1).get("amount")));
                a.devices.add(d);
                return (String) d.get("instance_token");
            }
            return null;
        }
    }
}
