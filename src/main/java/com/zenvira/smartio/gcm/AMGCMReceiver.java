package com.zenvira.smartio.gcm;

/**
 * Declares no fields, constructors beyond the default, or methods.
 */
public class AMGCMReceiver {
}
