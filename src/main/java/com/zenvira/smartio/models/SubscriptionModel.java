/*
 * Holds one subscription record parsed from JSON and turns some of its fields into display text.
 * parse reads the top-level keys through JsonHelper, and reads the device model and IMEI from a
 * nested "phone_info" object. The getters pick localized strings from app resources by billing
 * cycle and build a description from the platform and the creation time.
 */
package com.zenvira.smartio.models;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.util.JsonHelper;
import com.my.hi.data.transfer.client.R;

import org.json.JSONObject;

public class SubscriptionModel {

    public long user_plan_id;
    public long package_plan_id;
    public int active;
    public String plan_name;
    public String platform;
    public String billing_cycle;
    public String amount;
    public String create_date;
    public String subscription_token;
    public long utc_create_date;
    public String expiration_date;
    public String device_name;
    public String imei;
    public String deviceModel;

    public static SubscriptionModel parse(JSONObject jsonObject) {
        SubscriptionModel model = new SubscriptionModel();
        model.user_plan_id = JsonHelper.getLong(jsonObject, "user_plan_id");
        model.package_plan_id = JsonHelper.getLong(jsonObject, "package_plan_id");
        model.active = JsonHelper.getInt(jsonObject, "active");
        model.plan_name = JsonHelper.getStringOrEmpty(jsonObject, "plan_name");
        model.platform = JsonHelper.getStringOrEmpty(jsonObject, "platform");
        model.billing_cycle = JsonHelper.getStringOrEmpty(jsonObject, "billing_cycle");
        model.amount = JsonHelper.getStringOrEmpty(jsonObject, "amount");
        model.subscription_token = JsonHelper.getStringOrEmpty(jsonObject, "subscription_token");
        model.create_date = JsonHelper.getStringOrEmpty(jsonObject, "create_date");
        model.utc_create_date = JsonHelper.getLong(jsonObject, "utc_create_date");
        model.expiration_date = JsonHelper.getStringOrEmpty(jsonObject, "expiration_date");
        model.device_name = JsonHelper.getStringOrDefault(jsonObject, "device_name", "NA");

        // Model and IMEI come from the nested "phone_info" object, not the top level, each with
        // "NA" as the default passed to JsonHelper.
        final JSONObject deviceInfoObj = JsonHelper.getJsonObject(jsonObject, "phone_info");

        model.deviceModel = JsonHelper.getStringOrDefault(deviceInfoObj, "model", "NA");
        model.imei = JsonHelper.getStringOrDefault(deviceInfoObj, "imei", "NA");

        return model;
    }

    /**
     * Only the exact value "m" picks the monthly label. Any other value, including an empty one,
     * shows the yearly label, and a null billing_cycle throws.
     */
    public String getBilling_cycle() {
        return App.getResString(billing_cycle.equals("m") ? R.string.cloud_sub_plan_billing_cycle_monthly : R.string.cloud_sub_plan_billing_cycle_yearly);
    }

    public String getDescription() {
        return App.getContext().getString(R.string.cloud_sub_activated_on, platform, AppUtils.formatTimeAgo(utc_create_date));
    }

    /**
     * Puts a dollar sign in front of the stored amount text and appends a period suffix chosen by
     * the same "m" test. An amount of "9.99" gives "$9.99" followed by that resource's text.
     */
    public String getamount() {
        return "$" + amount + App.getResString((billing_cycle.equals("m")) ? R.string.cloud_plan_per_quarterly : R.string.cloud_plan_per_year);
    }
}
