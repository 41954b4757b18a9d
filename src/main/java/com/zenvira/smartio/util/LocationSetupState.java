package com.zenvira.smartio.util;

/**
 * Steps of location setup, from ST_NONE until ST_COMPLETE.
 */
public enum LocationSetupState {
    ST_NONE, // Setup not started
    ST_SETTING_PERMISSION,
    ST_LOCATION_PERMISSION,
    ST_LOCATION_ENABLE,
    ST_COMPLETE, // Location setup is complete
};
