package com.zenvira.smartio.models;

/**
 * A device registered to the cloud account (a row of CloudDeviceActivity's list).
 */
public class DeviceModel {
    public String Name;
    public String model;
    public String imei;
    public String Platform;
    public long Date;
    public String deviceToken;
    public String subscription_token;
    public long user_plan_id;
    public boolean Selected;

    public DeviceModel(long id, String name, long userId, String instanceToken, long userPlanId, String subscriptionToken,
                       String phoneInfo, String os, String model, String imei, String timezone, long dateTime) {
        this.Name = name;
        this.deviceToken = instanceToken;
        this.user_plan_id = userPlanId;
        this.subscription_token = subscriptionToken;
        this.Platform = os;
        this.model = model;
        this.imei = imei;
        this.Date = dateTime;
    }

    /**
     * The list row's second line: model and platform, e.g. "SM-G960F (Android)".
     */
    public String getDescription() {
        return model + " (" + Platform + ")";
    }
}
