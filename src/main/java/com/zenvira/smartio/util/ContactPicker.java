package com.zenvira.smartio.util;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;

import java.util.HashMap;

import app.sync.FileScanner;

/**
 * Sizes the sender's categories for the capability grid: FILES by scanning storage for the selected extensions
 * (App.getContactNames()), every other category through AppUtils.getCategoryCount.
 */
public class ContactPicker {
    public boolean enabled;
    public boolean permissionsPending;
    public boolean fullMode;
    private double filesSize;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPermissionsPending(boolean pending) {
        permissionsPending = pending;
    }

    /** The extension list changed: the next FILES size comes from a new scan. */
    public void setContactNames(boolean fullMode) {
        this.fullMode = fullMode;
        scan(fullMode);
    }

    /** Scans storage for the selected extensions and keeps the bytes found. */
    public void scan(boolean detailed) {
        HashMap<String, Double> sizes = FileScanner.scanSizes(App.getInstance().getContactNames());
        double total = 0;
        for (Double size : sizes.values()) {
            if (size != null) total += size;
        }
        filesSize = total;
    }

    /** Bytes of the selected file types found by the last scan. */
    public double getCount() {
        return filesSize;
    }

    /**
     * A category's size in bytes (storage categories) or its item count; 0 when the permission to read it is
     * missing or the category is not counted.
     */
    public double getValue(boolean bytes, String category, boolean detailed) {
        Object value = AppUtils.getCategoryCount(category);
        return value == null ? 0 : AppUtils.parseDouble("" + value);
    }
}
