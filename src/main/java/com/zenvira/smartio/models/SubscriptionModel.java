package com.zenvira.smartio.models;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.util.JsonUtils;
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

    /**
     * Device name, model and IMEI fall back to "NA" instead of "". Model and IMEI come from the
     * nested "phone_info" object, not from the top level.
     */
    public static SubscriptionModel parse(JSONObject jsonObject) {
        SubscriptionModel model = new SubscriptionModel();
        model.user_plan_id = JsonUtils.getLong(jsonObject, "user_plan_id");
        model.package_plan_id = JsonUtils.getLong(jsonObject, "package_plan_id");
        model.active = JsonUtils.getInt(jsonObject, "active");
        model.plan_name = JsonUtils.getStringOrEmpty(jsonObject, "plan_name");
        model.platform = JsonUtils.getStringOrEmpty(jsonObject, "platform");
        model.billing_cycle = JsonUtils.getStringOrEmpty(jsonObject, "billing_cycle");
        model.amount = JsonUtils.getStringOrEmpty(jsonObject, "amount");
        model.subscription_token = JsonUtils.getStringOrEmpty(jsonObject, "subscription_token");
        model.create_date = JsonUtils.getStringOrEmpty(jsonObject, "create_date");
        model.utc_create_date = JsonUtils.getLong(jsonObject, "utc_create_date");
        model.expiration_date = JsonUtils.getStringOrEmpty(jsonObject, "expiration_date");
        model.device_name = JsonUtils.getStringOrDefault(jsonObject, "device_name", "NA");

        final JSONObject deviceInfoObj = JsonUtils.getJsonObject(jsonObject, "phone_info");

        model.deviceModel = JsonUtils.getStringOrDefault(deviceInfoObj, "model", "NA");
        model.imei = JsonUtils.getStringOrDefault(deviceInfoObj, "imei", "NA");

        return model;
    }

    /**
     * Only the exact value "m" counts as monthly. Any other value, including "", shows the yearly
     * label.
     */
    public String getBilling_cycle() {
        return App.getResString(billing_cycle.equals("m") ? R.string.cloud_sub_plan_billing_cycle_monthly : R.string.cloud_sub_plan_billing_cycle_yearly);
    }

    /**
     * Fills the activation text with the platform and utc_create_date shown as a relative time.
     */
    public String getDescription() {
        return App.getContext().getString(R.string.cloud_sub_activated_on, platform, AppUtils.formatTimeAgo(utc_create_date));
    }

    /**
     * Puts "$" in front of the amount text as stored, so "9.99" gives "$9.99" followed by the
     * suffix chosen by the same "m" test.
     */
    public String getamount() {
        return "$" + amount + App.getResString((billing_cycle.equals("m")) ? R.string.cloud_plan_per_quarterly : R.string.cloud_plan_per_year);
    }
}
