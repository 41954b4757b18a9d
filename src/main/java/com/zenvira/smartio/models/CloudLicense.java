/*
 * Public license fields; numbers start at zero and licenseType at null.
 */
package com.zenvira.smartio.models;

public class CloudLicense {

    public long licenseId;
    public int licenseConsumed;
    public String licenseType;

    public int isvalid;
}
