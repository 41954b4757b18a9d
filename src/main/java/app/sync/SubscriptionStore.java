/*
 * Keeps the user's subscription list as a JSON array string in shared preferences and copies the
 * entry for this device into UserDeviceStore. saveSubscriptions writes the list and, when the
 * device is marked protected, runs syncCurrentDevice, which reads the list back through
 * getSubscriptions.
 */
package app.sync;

import android.content.SharedPreferences;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.util.JsonHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionStore {

    public static JSONArray getSubscriptions() {
        SharedPreferences prefs = App.getInstance().prefs;
        String jsonStr = prefs.getString("c_user_subscriptions", "");
        JSONArray array;
        // An empty stored string gives an empty array, while text that does not parse as JSON
        // gives null.
        if (AppUtils.isEmptyString(jsonStr)) {
            array = new JSONArray();
        } else {
            try {
                array = new JSONArray(jsonStr);
            } catch (Exception e) {
                array = null;
            }
        }
        return array;
    }

    public static void saveSubscriptions(JSONArray newSubscriptions) {
        // A null or empty array is ignored, so the stored list can be emptied only through
        // clearSubscriptions.
        if(newSubscriptions == null || newSubscriptions.length() == 0) return;
        SharedPreferences prefs = App.getInstance().prefs;
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("c_user_subscriptions", newSubscriptions.toString());
        edit.commit();

        if(UserDeviceStore.isDeviceProtected()){
           syncCurrentDevice();
        }
    }

    public static void  syncCurrentDevice() {
        JSONArray subscriptions = getSubscriptions();
        // Stops at the first entry whose instance_token equals the stored device token; an
        // exception while reading one entry is printed and the next entry is tried.
        for (int i = 0; i < subscriptions.length(); i++) {
            try {
                JSONObject sInfoObj = subscriptions.getJSONObject(i);
                String token = JsonHelper.getStringOrDefault(sInfoObj, "instance_token", "");
                if(token.equals(UserDeviceStore.getDeviceToken())){
                    long subId = JsonHelper.getLong(sInfoObj, "id");
                    long planInstanceId = JsonHelper.getLong(sInfoObj, "user_plan_id");
                    long protectedStorage = JsonHelper.getLongOrDefault(sInfoObj, "protected_storage",0);
                    int active = JsonHelper.getInt(sInfoObj, "active");
                    String expiry = JsonHelper.getStringOrEmpty(sInfoObj, "expiration_date");

                    UserDeviceStore.setPlanSubId(planInstanceId);
                    // setProtectedStorage skips 0, so an entry without protected_storage leaves
                    // the limit stored before in place.
                    UserDeviceStore.setProtectedStorage(protectedStorage);
                    UserDeviceStore.setDeviceActive(active);
                    UserDeviceStore.setDeviceExpiry(expiry);
                    UserDeviceStore.setSubscription(sInfoObj);


                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public static void clearSubscriptions() {
        SharedPreferences prefs = App.getInstance().prefs;
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("c_user_subscriptions");
        edit.commit();
    }
}
