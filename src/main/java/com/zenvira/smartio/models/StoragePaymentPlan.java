package com.zenvira.smartio.models;

import com.zenvira.smartio.util.JsonUtils;

import org.json.JSONObject;

public class StoragePaymentPlan {
    public long id;
    public String plan_name;
    public String paypal_plan_id;
    public float amount;
    public String billing_cycle;

    /**
     * Text fields go through getStringOrEmpty. The id is read as a long and the amount as a float,
     * so the amount keeps only float precision.
     */
    public static StoragePaymentPlan parse(JSONObject jsonObject) {
        StoragePaymentPlan model = new StoragePaymentPlan();
        model.id = JsonUtils.getLong(jsonObject, "id");
        model.plan_name = JsonUtils.getStringOrEmpty(jsonObject, "plan_name");
        model.paypal_plan_id = JsonUtils.getStringOrEmpty(jsonObject, "paypal_plan_id");
        model.amount = JsonUtils.getFloat(jsonObject, "amount");
        model.billing_cycle = JsonUtils.getStringOrEmpty(jsonObject, "billing_cycle");
        return model;
    }
}
