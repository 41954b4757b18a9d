/*
 * Four public connection flags, each false until a caller sets it.
 */
package com.zenvira.smartio.models;

public class ConnectedNetInfo {

    public boolean isConnectedOther;

    public boolean isConnectedWifi;

    public boolean isConnectedCellular;

    public boolean isConnected;
}
