/*
 * Public string fields for one synced item, each null until assigned.
 */
package com.zenvira.smartio.models;

public class CloudSyncObject {

    public String Key;
    public String Capabilty;
    public String BucketId;
    public String LocalPath;
    public String ServerPath;
}
