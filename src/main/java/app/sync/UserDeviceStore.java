/*
 * Reads and writes this device's cloud state as separate shared preference keys: device and push
 * tokens, the protected, restore and sync flags, active state, expiry, plan id, storage limit,
 * user type and the matching subscription as JSON. Each setter commits one key synchronously,
 * except that setProtectedStorage ignores 0. hasInstanceToken and removeDeviceByToken work on the
 * list kept by SubscriptionStore, and clear removes the cloud keys in one commit.
 */
package app.sync;

import android.content.SharedPreferences;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.models.SubscriptionModel;
import com.zenvira.smartio.util.JsonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDeviceStore {
    /**
     * Returns -1 when nothing has been stored. isDeviceInactive treats only 0 as inactive.
     */
    public static int getDeviceActive() {
        return App.getInstance().prefs.getInt("CLHUserDveiceActive", -1);
    }

    public static String getDeviceToken() {
        // Empty when unset; syncCurrentDevice compares each entry's instance_token against this
        // value.
        return App.getInstance().prefs.getString("CLHUserDveiceToken", "");
    }

    public static String getPushToken() {
        return App.getInstance().prefs.getString("CLDevicePushToken", "");
    }

    public static void setPushToken(String token) {
        SharedPreferences.Editor edit = App.getInstance().prefs.edit();
        edit.putString("CLDevicePushToken", token);
        edit.commit();
    }

    public static boolean isDeviceProtected() {
        return App.getInstance().prefs.getBoolean("CLHUserDveiceProtected", false);
    }

    public static boolean isSelectedForRestore() {
        return App.getInstance().prefs.getBoolean("CLHDeviceSelectedForRestore", false);
    }

    public static boolean isDevicesSyncRequired() {
        return App.getInstance().prefs.getBoolean("devices_sync_required", false);
    }

    public static void setSelectedForRestore(boolean selected) {
        SharedPreferences.Editor edit = App.getInstance().prefs.edit();
        edit.putBoolean("CLHDeviceSelectedForRestore", selected);
        edit.commit();
    }

    /**
     * A stored limit of -1 means none was stored, so the result is false. Otherwise a limit of
     * 1000 with 1500 total bytes from StorageStats gives true, and equal values give false.
     */
    public static boolean isStorageExpired() {
        SharedPreferences sharedPrefs = App.getInstance().prefs;
        long protectedStorage = sharedPrefs.getLong("CLHUserProtectedStorage", -1);
        return protectedStorage != -1 && StorageStats.getTotalStorageBytes() > protectedStorage;
    }

    public static long getProtectedStorage() {
        SharedPreferences sharedPrefs = App.getInstance().prefs;
        // Reads the same key as isStorageExpired but falls back to 0 rather than -1.
        return sharedPrefs.getLong("CLHUserProtectedStorage", 0);
    }

    public static String getUserType() {
        SharedPreferences sharedPrefs = App.getInstance().prefs;
        // Falls back to in-app when no user type has been stored.
        return sharedPrefs.getString("CLHUserType", "in-app");
    }

    public static long getPlanSubId() {
        return App.getInstance().prefs.getLong("CLHUserPlanSubId", 0);
    }

    public static boolean isDeviceInactive() {
        // Any value other than 0, including the unset default -1, counts as not inactive.
        return getDeviceActive() == 0;
    }

    public static String getDeviceIdRestore() {
        return App.getInstance().prefs.getString("CLHUserDveiceIdRestore", "");
    }

    public static void setDeviceProtected(boolean
                                                  deviceProtected) {
        SharedPreferences.Editor edit = App.getInstance().prefs.edit();
        edit.putBoolean("CLHUserDveiceProtected", deviceProtected);
        edit.commit();
    }

    /**
     * The argument is written to devices_sync_required; the protected flag is not touched.
     */
    public static void setDevicesSyncRequired(boolean
                                                      deviceProtected) {
        SharedPreferences.Editor edit = App.getInstance().prefs.edit();
        edit.putBoolean("devices_sync_required", deviceProtected);
        edit.commit();
    }

    public static void setDeviceIdRestore(String restoreId) {
        SharedPreferences.Editor edit = App.getInstance().prefs.edit();
        edit.putString("CLHUserDveiceIdRestore", restoreId);
        edit.commit();
    }

    public static void setDeviceActive(int active) {
        SharedPreferences.Editor edit = App.getInstance().prefs.edit();
        edit.putInt("CLHUserDveiceActive", active);
        edit.commit();
    }

    public static void setDeviceExpiry(String expiry) {
        SharedPreferences.Editor edit = App.getInstance().prefs.edit();
        edit.putString("CLHUserDveiceExpiry", expiry);
        edit.commit();
    }

    public static SubscriptionModel getSubscription() {
        SharedPreferences sharedPrefs = App.getInstance().prefs;
        // With nothing stored, an empty JSON object is parsed; stored text that is not valid JSON
        // is printed and an empty SubscriptionModel is returned.
        String string = sharedPrefs.getString("CLHUserDveiceSubscription", new JSONObject().toString());
        try {
            return SubscriptionModel.parse(new JSONObject(string));
        } catch (JSONException e) {
            e.printStackTrace();
            return new SubscriptionModel();
        }
    }

    public static void setSubscription(JSONObject subscription) {
        SharedPreferences.Editor edit = App.getInstance().prefs.edit();
        edit.putString("CLHUserDveiceSubscription", subscription.toString());
        edit.commit();
    }

    public static void setDeviceToken(String token) {
        SharedPreferences.Editor edit = App.getInstance().prefs.edit();
        edit.putString("CLHUserDveiceToken", token);
        edit.commit();
    }

    public static void setUserType(String instance) {
        SharedPreferences.Editor edit = App.getInstance().prefs.edit();
        edit.putString("CLHUserType", instance);
        edit.commit();
    }

    public static void setPlanSubId(long planSubId) {
        SharedPreferences.Editor edit = App.getInstance().prefs.edit();
        edit.putLong("CLHUserPlanSubId", planSubId);
        edit.commit();
    }

    public static void setProtectedStorage(long protectedStorage) {
        // 0 is ignored, so once a limit is stored it cannot be reset to 0 through this method.
        if (protectedStorage == 0) return;
        SharedPreferences.Editor edit = App.getInstance().prefs.edit();
        edit.putLong("CLHUserProtectedStorage", protectedStorage);
        edit.commit();
    }

    /**
     * Compares each subscription's instance_token with the argument. An empty argument skips every
     * entry, so the result is false. Any exception, including one from a null list when the stored
     * text does not parse, is swallowed and also gives false.
     */
    public static boolean hasInstanceToken(String instanceToken) {
        JSONArray subscriptions = SubscriptionStore.getSubscriptions();
        try {
            for (int i = 0; i < subscriptions.length(); i++) {
                JSONObject subscription = (JSONObject) subscriptions.get(i);
                String token = JsonHelper.getStringOrEmpty(subscription, "instance_token");
                if (AppUtils.isEmptyString(instanceToken)) continue;
                if (token.equals(instanceToken)) return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Keeps entries whose token is empty or different from the argument. An entry without
     * instance_token makes getString throw, and then nothing is saved. If every entry is removed,
     * the stored list is cleared (saveSubscriptions skips an empty array).
     */
    public static void removeDeviceByToken(String instanceToken) {
        JSONArray subscriptions = SubscriptionStore.getSubscriptions();
        JSONArray newSubscriptions = new JSONArray();
        try {
            for (int i = 0; i < subscriptions.length(); i++) {
                JSONObject subscription = (JSONObject) subscriptions.get(i);
                String instToken = subscription.getString("instance_token");
                if (AppUtils.isEmptyString(instToken) || !instToken.equals(instanceToken))
                    newSubscriptions.put(subscription);
            }
            if (newSubscriptions.length() == 0) SubscriptionStore.clearSubscriptions();
            // A non-empty result overwrites the stored list and, on a protected device, copies
            // this device's entry again through syncCurrentDevice.
            SubscriptionStore.saveSubscriptions(newSubscriptions);
        } catch (Exception e) {
        }
    }


    /**
     * Clears the cloud account's keys (login data and the subscription list among them); the rest
     * of the shared file, such as the licence's and the used trial's flags, stays.
     */
    public static void clear() {
        SharedPreferences.Editor edit = App.getInstance().prefs.edit();
        for (String key : App.getInstance().prefs.getAll().keySet()) {
            // Example: CLHusername and CLDevicePushToken go because they start with CL. The regex
            // must match a whole key, so autoBackupEnabled goes but autoBackupEnabledX stays.
            if (key.startsWith("CL") || key.matches("c_user_subscriptions|devices_sync_required|base_url|base_backend_url|scheduled_id|autoBackupEnabled"))
                edit.remove(key);
        }
        edit.commit();
    }
}
