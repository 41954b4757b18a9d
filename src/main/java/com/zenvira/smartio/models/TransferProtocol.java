/*
 * Four transport choices: local Wi-Fi, Wi-Fi hotspot, Wi-Fi Direct and web.
 */
package com.zenvira.smartio.models;

public enum TransferProtocol {
    LOCAL_WIFI,
    WIFI_HOTSPOT,
    WIFI_DIRECT,
    WEB
}
