/*
 * Holds one storage payment plan built by parse from a JSON object. parse reads the id, plan name,
 * payment-plan id, amount and billing cycle through JsonHelper, each under the key matching its
 * field name.
 */
package com.zenvira.smartio.models;

import com.zenvira.smartio.util.JsonHelper;

import org.json.JSONObject;

public class StoragePaymentPlan {
    public long id;
    public String plan_name;
    public String paypal_plan_id;
    public float amount;
    public String billing_cycle;

    public static StoragePaymentPlan parse(JSONObject jsonObject) {
        StoragePaymentPlan model = new StoragePaymentPlan();
        model.id = JsonHelper.getLong(jsonObject, "id");
        model.plan_name = JsonHelper.getStringOrEmpty(jsonObject, "plan_name");
        model.paypal_plan_id = JsonHelper.getStringOrEmpty(jsonObject, "paypal_plan_id");
        model.amount = JsonHelper.getFloat(jsonObject, "amount");
        model.billing_cycle = JsonHelper.getStringOrEmpty(jsonObject, "billing_cycle");
        return model;
    }
}
