package app.transfer2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * This phone's name, account and network address as the transfer shows and sends them: the name the user gave the
 * device (else its model), and the IPv4 address and subnet mask of its Wi-Fi (or, as hotspot, of its access-point
 * interface). The bool "local" is true for a Wi-Fi/hotspot transfer and false for one through the relay server.
 */
public class AccountName {

    public static String getDeviceName(Context context, boolean local) {
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        if (TextUtils.isEmpty(name)) {
            name = Build.MODEL;
        }
        return name;
    }

    public static String getName(Context context, boolean local) {
        return getDeviceName(context, local);
    }

    public static String getDisplayName(Context context, boolean local) {
        return getDeviceName(context, local);
    }

    public static String getDeviceNameLabel(Context context) {
        return getDeviceName(context, true);
    }

    public static String getLocalName(Context context) {
        return getDeviceName(context, true);
    }

    /** The first account on the phone, else the device name. */
    public static String getAccountName(Context context, boolean local) {
        try {
            Account[] accounts = AccountManager.get(context).getAccounts();
            if (accounts.length > 0 && !TextUtils.isEmpty(accounts[0].name)) {
                return accounts[0].name;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return getDeviceName(context, local);
    }

    public static String getAccountName(Context context) {
        return getAccountName(context, true);
    }

    /** What the sender tells the receiver to reach it by: its IP address, or its device id through the relay. */
    public static String getLocalAddress(Context context, boolean internet) {
        if (internet) {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return getIpAddress(context);
    }

    /** The phone's IPv4 address on Wi-Fi, else on its hotspot interface; "" when it has none. */
    public static String getIpAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            WifiInfo info = wifi.getConnectionInfo();
            if (info != null && info.getIpAddress() != 0) {
                return toDotted(info.getIpAddress());
            }
        }
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = nif.getName();
                if (!nif.isUp() || !(name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("swlan"))) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** The Wi-Fi subnet mask from DHCP, else 255.255.255.0. */
    public static String getSubnetMask(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            DhcpInfo dhcp = wifi.getDhcpInfo();
            if (dhcp != null && dhcp.netmask != 0) {
                return toDotted(dhcp.netmask);
            }
        }
        return "255.255.255.0";
    }

    /** Android keeps IPv4 addresses as ints with the first byte lowest. */
    private static String toDotted(int address) {
        return (address & 0xff) + "." + ((address >> 8) & 0xff) + "." + ((address >> 16) & 0xff) + "." + ((address >> 24) & 0xff);
    }
}
