/*
 * Two source-type choices: the Android receiver or the iOS receiver.
 */
package com.zenvira.smartio.models;

public enum SourceTypeSelection {
    RECEIVER_ANDROID,
    RECEIVER_IOS
}
