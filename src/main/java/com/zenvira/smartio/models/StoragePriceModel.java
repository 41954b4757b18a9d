/*
 * Holds a storage price read from JSON by parse. The keys differ from the field names: "unit"
 * fills name, "value" fills storagePrice and "value1" fills storagePriceYearly.
 */
package com.zenvira.smartio.models;

import com.zenvira.smartio.util.JsonHelper;

import org.json.JSONObject;

public class StoragePriceModel {

    public String name;
    public float storagePrice;
    public float storagePriceYearly;
    public String currency;

    public static StoragePriceModel parse(JSONObject jsonObject) {


        StoragePriceModel model = new StoragePriceModel();

        model.name = JsonHelper.getStringOrEmpty(jsonObject, "unit");
        model.storagePrice = JsonHelper.getFloat(jsonObject, "value");
        model.storagePriceYearly = JsonHelper.getFloat(jsonObject, "value1");
        model.currency = JsonHelper.getStringOrEmpty(jsonObject, "currency");

        return model;
    }
}
