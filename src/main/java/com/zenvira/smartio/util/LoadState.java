package com.zenvira.smartio.util;

/**
 * Progress of a load, from ST_NONE through ST_LOADING to ST_COMPLETE.
 */
public enum LoadState {
    ST_NONE,        // Nothing has loaded yet
    ST_LOADING,     // In the process of loading
    ST_COMPLETE     // Loading is complete
}
