/*
 * Static helpers that read device and connectivity facts through the application context. They
 * give a device identifier with an Android ID fallback, model and OS strings, a pipe-separated
 * user agent, a JSON summary, and several network and hotspot checks. The class keeps no state, so
 * results always reflect the moment of the call.
 */
package app.sync;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.models.ConnectedNetInfo;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.TimeZone;

/**
 * This class is for retrieving device information.
 */

public class DeviceInfo {
	//permission READ_PHONE_STATE is required
	public static String getDeviceId() {
		TelephonyManager telephonyManager = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String imei = null;

		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {//android 6.0 and higher
			if (!PermissionUtils.isPermissionGranted(App.getContext(), Manifest.permission.READ_PHONE_STATE)) {
				if (ContextCompat.checkSelfPermission(App.getContext(),
						Manifest.permission.READ_PHONE_STATE)
						!= PackageManager.PERMISSION_GRANTED) {
					return AppUtils.getAndroidId();

				}
				imei = telephonyManager.getDeviceId();
			}
		}
		// Any path that leaves imei null falls back to the Android ID. This includes devices below
		// API 23, where no lookup is made at all.
		if(imei==null)
		{
			return AppUtils.getAndroidId();
		}
		return imei;
	}

	public static String getDeviceModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getOsName(boolean includeOsVersion) {
		return (AppUtils.isQnx()? "BB" : "Android") + (includeOsVersion? " " + getOsVersion() : "");
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String buildUserAgent(boolean withOsVersion, String imei, String appVersion) {
		// Joins OS name, the given id and the app version with '|'. For example, withOsVersion
		// true on a non-QNX device with release 13 gives "Android 13|<id>|<version>".
		return getOsName(withOsVersion) + "|" + imei + "|" + appVersion;
	}

	public static String buildDeviceInfoJson() {
		JsonObject obj = new JsonObject();
		obj.addProperty("imei", getDeviceId());
		obj.addProperty("os", getOsName(false));
		// The osmodel key carries the OS release string, while the model key carries manufacturer
		// and model.
		obj.addProperty("osmodel", getOsVersion());
		obj.addProperty("model", getDeviceModel());
		obj.addProperty("appversion", "2.4.95");
		// Uses the default zone's short display name for standard time, ignoring daylight saving.
		obj.addProperty("timezone", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));

		return obj.toString();
	}

	public static boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			@SuppressWarnings("deprecation")
			NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
			if (networkInfos != null) {
				for (int i = 0; i < networkInfos.length; i++) {
					if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static ConnectedNetInfo getConnectedNetInfo(Context context) {
		ConnectedNetInfo cNetInfo = new ConnectedNetInfo();

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// A connecting network also counts as connected. On any exception the returned object
			// keeps its default flags.
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				cNetInfo.isConnected = true;
				if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					cNetInfo.isConnectedCellular = true;
				} else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					cNetInfo.isConnectedWifi = true;
				}
				else
				{
					cNetInfo.isConnectedOther = true;
				}
			}
		} catch (Exception ex) {
		}

		return cNetInfo;
	}

	public static boolean isHotspotEnabled() {
		ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A connected Wi-Fi network returns true right away. The reflective access-point check
		// only runs when Wi-Fi is not connected.
		if ((netInfo != null) && netInfo.isConnected()) {
			return true;
		}
		else
		{
			try {
				// The access point state is only reachable through reflection
				WifiManager manager = (WifiManager) App.getContext().getSystemService(Context.WIFI_SERVICE);
				Method[] methods = manager.getClass().getDeclaredMethods();
				// Calls the first declared method named isWifiApEnabled on the manager's runtime
				// class. If no such method exists or the call throws, the result is false.
				for (Method method1 : methods) {
					if (method1.getName().equals("isWifiApEnabled")) {
						return  (boolean)method1.invoke(manager);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
