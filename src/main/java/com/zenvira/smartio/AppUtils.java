/*
 * Static helpers for a data transfer app: lenient number and date parsing, and size, count and
 * duration formatting. Per-category permission, count and size lookups feed the transfer progress
 * maps built by fillTransferEntry. A transfer timer is kept in two PrefsStore keys and expects
 * startTransferTimer, then any resumeTransferTimer calls, then stopTransferTimer. Several methods
 * read shared state on the App singleton (prefs, cachedValues, settingsManager, isPaused,
 * platformName), and estimateTime's per-category rates seed the time-left fields of those progress
 * maps. The rest are separate device, dialog, keyboard and store-launch calls.
 */
package com.zenvira.smartio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenvira.smartio.util.JsonHelper;
import com.zenvira.smartio.util.LoginStore;
import com.zenvira.smartio.util.MediaFileIndex;
import com.zenvira.smartio.util.PurchaseUtils;
import com.zenvira.smartio.util.SourceSessionManager;
import com.my.hi.data.transfer.client.R;

import app.adapters.TransferListAdapter;
import app.transfer.SmartioConfig;
import app.network.HttpClient;
import app.sync.AppModeHelper;
import app.sync.AsyncTaskUtils;
import app.sync.CallLogHelper;
import app.sync.CalendarHelper;
import app.sync.ContactManager;
import app.sync.DeviceInfo;
import app.sync.InstalledAppsHelper;
import app.sync.LineBackupScanner;
import app.sync.MmsHelper;
import app.sync.PermissionUtils;
import app.sync.PrefsStore;
import app.sync.SettingsHistory;
import app.sync.SmsReader;
import app.sync.ViewUtils;
import app.sync.WhatsAppBackupScanner;
import app.transfer2.CategoryList;
import app.transfer2.SenderSession;
import app.ui.MessageDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static, and the only mutable field is lastDialog.
 */
public class AppUtils {
    /**
     * Returns only the number part of a short duration; getDurationUnit gives the matching suffix,
     * and negative input gives "NA". Worked: 3700 s contains an hour, so "1"; 90 s gives Minute 1
     * and Second 30, so "1:30"; 45 s gives "45"; 0 gives "0".
     */
    public static String formatHoursMinutes(long Seconds) {
        if (Seconds < 0)
            return "NA";
        long Hours = TimeUnit.SECONDS.toHours(Seconds);
        long Minute = TimeUnit.SECONDS.toMinutes(Seconds);
        // Second is the remainder after whole minutes and is only meaningful below one hour, which
        // holds because the hour branch does not read it.
        long Second = Seconds - (60 * Minute);
        String ArabicMinString = "";
        if (Hours > 0) {
            ArabicMinString = "" + Hours;
        } else if (Minute > 0) {
            ArabicMinString = Minute + ":" + twoDigits(Second);
        } else if (Seconds == 0) {
            ArabicMinString = "0";
        } else if (Seconds >= 0) {
            if (Second == 0) {
                Second = 1;
            }
            else if (Second < 2) {
                Second = 2;
            }
            ArabicMinString = "" + Second;
        }
        return ArabicMinString;
    }
    /**
     * Suffix for formatHoursMinutes, chosen by the same thresholds so the two agree: 3700 s gives
     * " H", 90 s gives " Min", 45 s gives " Sec".
     */
    public static String getDurationUnit(long seconds) {
        if (seconds < 0)
            return "NA";
        long hours = TimeUnit.SECONDS.toHours(seconds);
        long minutes = TimeUnit.SECONDS.toMinutes(seconds);
        if (hours > 0)
            return " H";
        if (minutes > 0)
            return " Min";
        return " Sec";
    }
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
    /**
     * Lenient parse that returns 0 for null, empty or unparseable text instead of throwing.
     * Double.valueOf is tried first, then the default-locale NumberFormat, so grouped text such as
     * "1,234" parses as 1234 in a locale that groups with commas; NumberFormat reads the leading
     * number and stops at the first character it cannot use.
     */
    public static double parseDouble(String text) {
        double retValue = 0;
        if (text != null && text.length() > 0) {
            try {
                retValue = Double.valueOf(text);
            } catch (NumberFormatException ne) {
                NumberFormat format = NumberFormat.getInstance();
                try {
                    Number number = format.parse(text);
                    retValue = number.doubleValue();
                } catch (ParseException e) {
                    e.printStackTrace();
                    try {
                        retValue = Double.valueOf(text).longValue();
                    } catch (Exception e2) {
                        ne.printStackTrace();
                    }
                }
            } catch (Exception e) {
                try {
                    retValue = Long.valueOf(text);
                } catch (Exception d) {
                    e.printStackTrace();
                }
            }
        }
        return retValue;
    }
    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone; unparseable or null input yields the
     * current time rather than null, so callers such as daysUntil never get null.
     */
    public static Date parseDate(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = sdf.parse(dateString);
        } catch (Exception e) {
            e.printStackTrace();
            date = new Date();
        }
        return date;
    }
    /**
     * Linear scan for an entry whose TransferListAdapter.nameKey value, as text, equals capName.
     * String.valueOf turns a missing name into "null", so such entries only match a capName of
     * "null". Null or empty capName returns false without scanning.
     */
    public static boolean containsName(List<HashMap<String, Object>> neededCaps,
                                       final String capName) {
        if (capName == null || TextUtils.isEmpty(capName))
            return false;
        for (int j = 0; j < neededCaps.size(); j++) {
            HashMap<String, Object> itemMap = neededCaps.get(j);
            if (!capName.equals(String.valueOf(itemMap.get(TransferListAdapter.nameKey))))
                continue;
            return true;
        }
        return false;
    }
    /**
     * Strips at most one double quote from each end: "\"home\"" becomes "home", and a lone "\""
     * becomes empty. Null and empty input come back unchanged.
     */
    public static String takePasswordOf(String tmpstrPassword) {
        if (tmpstrPassword != null && !tmpstrPassword.isEmpty()) {
            if (tmpstrPassword.startsWith("\"")) {
                tmpstrPassword = tmpstrPassword.substring(1);
            }
            if (tmpstrPassword.endsWith("\"")) {
                tmpstrPassword = tmpstrPassword.substring(0, tmpstrPassword.length() - 1);
            }
            return tmpstrPassword;
        }
        return tmpstrPassword;
    }
    /**
     * Returns the suffix from the last dot, dot included: "a.tar.gz" gives ".gz", and no dot gives
     * "". Dots in directory names count too, so "dir.v2/file" gives ".v2/file".
     */
    public static String getFileExtension(String fileName) {
        int lastIndexOfDot = fileName.lastIndexOf(".");
        if (lastIndexOfDot == -1) {
            return "";
        }
        return fileName.substring(lastIndexOfDot);
    }
    /**
     * Sums file lengths recursively as BigInteger so large trees cannot overflow a long. Every
     * listed entry that is not a regular file, subdirectories included, goes back into this
     * method. A null path, a path that is neither file nor directory, or a directory whose
     * listFiles returns null adds zero.
     */
    public static BigInteger getDirectorySize(File filePath) {
        BigInteger size = BigInteger.ZERO;
        if (filePath == null) {
            return size;
        }
        if (filePath.isDirectory()) {
            File[] listFile = filePath.listFiles();
            if (listFile != null) {
                for (int i = 0; i < listFile.length; i++) {
                    File item = listFile[i];
                    if (item != null && item.isFile()) {
                        size = size.add(new BigInteger("" + listFile[i].length()));
                    } else {
                        size = size.add(getDirectorySize(item));
                    }
                }
            }
        } else if (filePath.isFile()) {
            size = size.add(new BigInteger("" + filePath.length()));
        }
        return size;
    }
    /**
     * Reads the "kTrialUsed" flag from App's prefs; false when never written.
     */
    public static boolean isTrialUsed() {
        return App.getInstance().prefs.getBoolean("kTrialUsed", false);
    }
    /**
     * Case-insensitive match on the os.name system property; getPlatformName and showRateDialog
     * branch on this result.
     */
    public static boolean isQnx() {
        if (System.getProperty("os.name").equalsIgnoreCase("qnx"))
            return true;
        return false;
    }
    /**
     * Binary megabytes: 1048576 bytes gives 1.0.
     */
    public static double bytesToMegabytes(double bytes) {
        return bytes / (1024 * 1024);
    }
    public static String getPlatformName() {
        if (isQnx())
            return "BB";
        return "Android";
    }
    /**
     * Unlike getVersionCodeString, a lookup failure is rethrown unchecked instead of returning
     * "NA".
     */
    public static int getVersionCode() {
        try {
            PackageInfo pInfo = App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    public static boolean isUnsupported(String methodName) {
        return false;
    }
    /**
     * context must be an Activity because the cast is unchecked; any other Context throws
     * ClassCastException.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        Activity activity = (Activity) context;
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }
    /**
     * str is a format pattern whose first specifier receives the app_name string, e.g. "Welcome to
     * %s".
     */
    public static String formatAppName(String str) {
        return String.format(str, App.getContext().getString(R.string.app_name));
    }
    /**
     * Only the absent and unknown SIM states count as no card; every other state, locked ones
     * included, counts as present.
     */
    public static boolean hasSimCard(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telMgr.getSimState();
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                return false;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                return false;
        }
        return true;
    }
    /**
     * Day/month plus time-of-day stamp for logs; hh is the 12-hour field and the result ends with
     * a space.
     */
    public static String currentTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM hh:mm:ss ");
        String dateTime = sdf.format(new Date());
        return dateTime;
    }
    /**
     * Hands off to reportEvent, which sends in the background, so this returns before the request
     * completes.
     */
    public static void sendEvent(String eventName, int eventValue) {
        reportEvent(eventName, eventValue);
    }
    public static String getVersionCodeString() {
        try {
            PackageInfo pInfo = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0);
            return pInfo.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "NA";
    }
    /**
     * Integer division happens before the comparison, so a suffix needs at least twice its unit:
     * 2,500,000 gives "2.50m", 1,500,000 falls to the thousands branch as "1500.00k", and 1,500
     * stays "1500". Math.abs keeps negative counts on the same thresholds.
     */
    public static String formatCount(long Count) {
        String retVal = "";
        if (Math.abs(Count / 1000000) > 1) {
            double millions = Count / 1000000.0;
            retVal = String.format("%.2f", millions) + "m";
        } else if (Math.abs(Count / 1000) > 1) {
            double thousands = (double) Count / 1000.0;
            retVal = String.format("%.2f", thousands) + "k";
        } else
            retVal = "" + Count;
        return retVal;
    }
    /**
     * Returns "" when the telephony service reports no operator name.
     */
    public static String getNetworkOperatorName() {
        TelephonyManager telephonyManager = (TelephonyManager) App.getInstance()
                .getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperatorName = telephonyManager.getNetworkOperatorName();
        if (networkOperatorName == null)
            return "";
        return networkOperatorName;
    }
    public static boolean isEmptyString(String string) {
        return string == null || string.length() == 0;
    }
    public static void loadImage(String imagePath, ImageView imageView) {
        ViewUtils.setFileTypeIcon(imagePath, imageView);
    }
    /**
     * Converts any object through toString and parseLong, so null becomes 0 and a Double such as
     * 12.7 becomes 12.
     */
    public static Long toLong(Object object) {
        String value = "";
        if (object != null)
            value = object.toString();
        return parseLong(value);
    }
    /**
     * Same route as toLong but through parseDouble; null gives 0.
     */
    public static double toDouble(Object object) {
        String value = "";
        if (object != null)
            value = object.toString();
        return parseDouble(value);
    }
    public static String numberToString(Object value) {
        // Doubles are printed without their fraction
        return value instanceof Double ? Long.toString(Double.valueOf(value.toString()).longValue()) : String.valueOf(value);
    }
    /**
     * Maps null and the literal text "null", as produced by JSON or String.valueOf, to null; other
     * values go through String.valueOf.
     */
    public static String toNullableString(Object value) {
        if (value == null)
            return null;
        if (value instanceof String) {
            String text = (String) value;
            return text.equals("null") ? null : text;
        }
        return String.valueOf(value);
    }
    /**
     * Lenient long parse returning 0 on null, empty or unparseable input. Order: Long.valueOf,
     * then Double.valueOf truncated toward zero ("12.9" gives 12), then the default-locale
     * NumberFormat, which reads a leading number such as "1,234" as 1234 where commas group
     * digits.
     */
    public static Long parseLong(String text) {
        Long retValue = 0L;
        if (text != null && text.length() > 0) {
            try {
                retValue = Long.valueOf(text);
            } catch (Exception e) {
                try {
                    retValue = Double.valueOf(text).longValue();
                } catch (Exception ne) {
                    e.printStackTrace();
                    NumberFormat format = NumberFormat.getInstance();
                    try {
                        Number number = format.parse(text);
                        retValue = number.longValue();
                    } catch (ParseException es) {
                        ne.printStackTrace();
                        try {
                            retValue = Double.valueOf(text).longValue();
                        } catch (Exception esse) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return retValue;
    }
    /**
     * Strict Integer.parseInt that returns 0 instead of throwing, so "12.5" or text beyond the int
     * range also gives 0.
     */
    public static int parseInt(String text) {
        int retValue = 0;
        if (text != null && text.length() > 0) {
            try {
                retValue = Integer.parseInt(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return retValue;
    }
    /**
     * Same as parseInt, but null, empty or bad text returns defaultValue.
     */
    public static int parseInt(String text, int defaultValue) {
        if (text != null && text.length() > 0) {
            try {
                defaultValue = Integer.parseInt(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }
    /**
     * From API 17 the public default user agent is used. Older versions build a WebSettings
     * through its non-public constructor by reflection, restoring accessibility in finally. If
     * that fails, they create a real WebView just to read its settings.
     */
    public static String getUserAgent(Context context) {
        if (Build.VERSION.SDK_INT >= 17) {
            return WebSettings.getDefaultUserAgent(context);
        } else {
            try {
                Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
                constructor.setAccessible(true);
                try {
                    WebSettings settings = constructor.newInstance(context, null);
                    return settings.getUserAgentString();
                } finally {
                    constructor.setAccessible(false);
                }
            } catch (Exception e) {
                return new WebView(context).getSettings().getUserAgentString();
            }
        }
    }
    /**
     * Returns the text after the last '/', or the whole path when there is none; a trailing slash
     * gives "".
     */
    public static String getFileName(String filepath) {
        int lastSlash = filepath.lastIndexOf('/');
        if (lastSlash == -1)
            return filepath;
        else
            return filepath.substring(lastSlash + 1, filepath.length());
    }
    /**
     * True when "ssid" holds any character other than letters, digits, space, '.', '?', '_' or the
     * apostrophe; an empty SSID matches the pattern. A missing field is logged and reported as
     * false.
     */
    public static boolean hasInvalidSsid(JSONObject oInfoJson) {
        boolean retVal = false;
        try {
            String ssid = oInfoJson.getString("ssid");
            if (!ssid.matches("[a-zA-Z0-9.?_' ]*")) {
                retVal = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retVal;
    }
    /**
     * Case-insensitive comparison with DeviceInfo.getOsName(false); a null remote OS is false.
     * Both names are logged first.
     */
    public static boolean isSameOs(String remoteOs) {
        if (remoteOs == null)
            return false;
        Log.v("OSChecking", "remote => " + remoteOs);
        Log.v("OSChecking", "mine => " + DeviceInfo.getOsName(false));
        return remoteOs.equalsIgnoreCase(DeviceInfo.getOsName(false));
    }
    /**
     * Reads the raw transfer_estimated_time resource as UTF-8 text. Only when this device's OS
     * name is Android does it look up the entry keyed by the sender platform, e.g. platformName
     * "Desktop" gives "desktop_to_android". That entry's "detail" array is saved in PrefsStore
     * under the key, kept on App as lastDetailJson, passed to JsonHelper.loadEstimations (whose
     * result becomes App.hasContacts), and returned. Every other case, a missing key or bad JSON
     * returns "".
     */
    public static String loadEstimatedTimeConfig() {
        Resources resources = App.getInstance().getResources();
        InputStream datastream = resources.openRawResource(R.raw.transfer_estimated_time);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(datastream, "UTF-8"));
            int n;
            // Copies in 1 KB chunks; a read error keeps whatever text was read before it.
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                datastream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        String jsonConfig = writer.toString();
        String retValue = "";
        if (DeviceInfo.getOsName(false).equalsIgnoreCase("Android")) {
            try {
                JSONObject object = new JSONObject(jsonConfig);
                String osName = App.getInstance().platformName.toLowerCase();
                String key = osName + "_to_android";
                if (object.has(key)) {
                    JSONArray detailJson = object.getJSONObject(key)
                            .getJSONArray("detail");
                    PrefsStore.getInstance().put(key, detailJson.toString());
                    App.getInstance().lastDetailJson = detailJson.toString();
                    App.getInstance().hasContacts = JsonHelper.loadEstimations(detailJson.toString());
                    retValue = detailJson.toString();
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return retValue;
    }
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
    /**
     * Maps a CategoryList key to the one runtime permission it needs. SMS and MMS ask for READ_SMS
     * in both modes. On API 30 and later, storage categories, audio and memos ask for
     * MANAGE_EXTERNAL_STORAGE in both modes. Applications, settings and unknown keys return "",
     * meaning no permission.
     */
    public static String getPermissionName(String key, boolean isWriteMode) {
        if (key.equals(CategoryList.contactsType)) {
            if (isWriteMode)
                return android.Manifest.permission.WRITE_CONTACTS;
            else
                return android.Manifest.permission.READ_CONTACTS;
        } else if (key.equals(CategoryList.smsType) || key.equals(CategoryList.mmsType)) {
            return android.Manifest.permission.READ_SMS;
        } else if (key.equals(CategoryList.callLogType)) {
            if (isWriteMode)
                return android.Manifest.permission.WRITE_CALL_LOG;
            else
                return android.Manifest.permission.READ_CALL_LOG;
        } else if (key.equals(CategoryList.calendarsType)) {
            if (isWriteMode)
                return android.Manifest.permission.WRITE_CALENDAR;
            else
                return android.Manifest.permission.READ_CALENDAR;
        } else if (key.equals(CategoryList.applicationsType)) {
            return "";
        } else if (key.equals(CategoryList.settingsType)) {
            return "";
        } else if (isStorageCategory(key) || key.equals(CategoryList.audioType) || key.equals(CategoryList.memosType)) {
            if (isWriteMode) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    return android.Manifest.permission.MANAGE_EXTERNAL_STORAGE;
                } else {
                    return android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    return android.Manifest.permission.MANAGE_EXTERNAL_STORAGE;
                } else {
                    return android.Manifest.permission.READ_EXTERNAL_STORAGE;
                }
            }
        }
        return "";
    }
    /**
     * Categories whose data are files on shared storage. Audio is not in this set, so callers that
     * treat audio as storage test it separately.
     */
    public static boolean isStorageCategory(String key) {
        return key.equals(CategoryList.picturesType) || key.equals(CategoryList.videosType)
                || key.equals(CategoryList.whatsappBackupType) || key.equals(CategoryList.lineBackupType)
                || key.equals(CategoryList.memosType)
                || key.equals(CategoryList.filesType);
    }
    /**
     * Builds a JSON array with one {"name", "permission_granted"} object per category, in input
     * order. Each entry checks the permission a receiver needs to write: the WRITE_ permission for
     * contacts, calendar and call log; READ_SMS for messages; storage write or manage access; and
     * Settings.System.canWrite on API 23+ for settings. Applications are always granted, and
     * unknown keys get only "name". A JSONException ends the loop and returns what was built so
     * far.
     */
    public static String buildPermissionsJson(ArrayList<String> categories) {
        JSONObject categoryJsonObject;
        JSONArray jsonArray = new JSONArray();
        try {
            for (int i = 0; i < categories.size(); i++) {
                categoryJsonObject = new JSONObject();
                String key = categories.get(i);
                categoryJsonObject.put("name", key);
                if (isStorageCategory(key) || key.equals(CategoryList.audioType) || key.equals(CategoryList.memosType)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        boolean status = PermissionUtils.isPermissionGranted(App.getInstance(),
                                android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
                        categoryJsonObject.put("permission_granted", status);
                    } else {
                        boolean status = PermissionUtils.isPermissionGranted(App.getInstance(),
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        categoryJsonObject.put("permission_granted", status);
                    }
                } else if (key.equals(CategoryList.contactsType)) {
                    boolean status = PermissionUtils.isPermissionGranted(App.getInstance(),
                            android.Manifest.permission.WRITE_CONTACTS);
                    categoryJsonObject.put("permission_granted", status);
                } else if (key.equals(CategoryList.calendarsType)) {
                    boolean status = PermissionUtils.isPermissionGranted(App.getInstance(),
                            android.Manifest.permission.WRITE_CALENDAR);
                    categoryJsonObject.put("permission_granted", status);
                } else if (key.equals(CategoryList.smsType) || key.equals(CategoryList.mmsType)) {
                    boolean status = PermissionUtils.isPermissionGranted(App.getInstance(),
                            android.Manifest.permission.READ_SMS);
                    categoryJsonObject.put("permission_granted", status);
                } else if (key.equals(CategoryList.callLogType)) {
                    boolean status = PermissionUtils.isPermissionGranted(App.getInstance(),
                            android.Manifest.permission.WRITE_CALL_LOG);
                    categoryJsonObject.put("permission_granted", status);
                } else if (key.equals(CategoryList.applicationsType)) {
                    categoryJsonObject.put("permission_granted", true);
                } else if (key.equals(CategoryList.settingsType)) {
                    if (Build.VERSION.SDK_INT >= 23){
                        boolean status = Settings.System.canWrite(App.getInstance());
                        categoryJsonObject.put("permission_granted", status);
                    }else{
                        categoryJsonObject.put("permission_granted", true);
                    }
                }
                jsonArray.put(categoryJsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }
    /**
     * Returns a category's item count or total byte size as a Double, or null when its read
     * permission is missing or it has no number. Trial mode from SenderSession reaches the
     * counters as a boolean, or as mode 2 instead of 0. Settings returns
     * SettingsHistory.getFormatVersion instead of a count. Storage categories return summed sizes
     * from MediaFileIndex or getDirectorySize, and files run a scan before the count is read.
     */
    public static Object getCategoryCount(String key) {
        boolean detailed = SenderSession.getInstance().isTrialMode();
        if (key.equals(CategoryList.contactsType)) {
            if (!PermissionUtils.isPermissionGranted(App.getContext(), android.Manifest.permission.READ_CONTACTS))
                return null;
            // Every counter result goes through text into a Double, so callers get one numeric
            // type for all count categories.
            return Double.valueOf("" + ContactManager.countContacts(detailed));
        }
        int mode = detailed ? 2 : 0;
        if (key.equals(CategoryList.calendarsType)) {
            if (!PermissionUtils.isPermissionGranted(App.getContext(), android.Manifest.permission.READ_CALENDAR))
                return null;
            return Double.valueOf("" + CalendarHelper.countEvents(mode));
        }
        if (key.equals(CategoryList.callLogType)) {
            if (!PermissionUtils.isPermissionGranted(App.getContext(), android.Manifest.permission.READ_CALL_LOG))
                return null;
            return Double.valueOf("" + CallLogHelper.getCallLogCount(detailed));
        }
        if (key.equals(CategoryList.smsType) || key.equals(CategoryList.mmsType)) {
            if (!PermissionUtils.isPermissionGranted(App.getContext(), android.Manifest.permission.READ_SMS))
                return null;
            if (key.equals(CategoryList.smsType))
                return Double.valueOf("" + SmsReader.countSms(detailed));
            return Double.valueOf("" + MmsHelper.getMmsCount(detailed));
        }
        if (key.equals(CategoryList.applicationsType))
            return Double.valueOf("" + InstalledAppsHelper.countUserApps(detailed));
        if (key.equals(CategoryList.memosType) || key.equals(CategoryList.memosType))
            return null;
        if (key.equals(CategoryList.settingsType))
            return SettingsHistory.getFormatVersion();
        // The categories below all read files, so this one READ_EXTERNAL_STORAGE check covers
        // them; unknown keys also pass through it and end at null.
        if (!PermissionUtils.isPermissionGranted(App.getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE))
            return null;
        if (key.equals(CategoryList.picturesType))
            return Double.valueOf("" + MediaFileIndex.sumFileSizes(MediaFileIndex.MediaType.kASSET_PHOTO, mode).doubleValue());
        if (key.equals(CategoryList.videosType))
            return Double.valueOf("" + MediaFileIndex.sumFileSizes(MediaFileIndex.MediaType.kASSET_VIDEO, mode).doubleValue());
        if (key.equals(CategoryList.audioType))
            return Double.valueOf("" + MediaFileIndex.sumFileSizes(MediaFileIndex.MediaType.kASSET_AUDIO, mode).doubleValue());
        if (key.equals(CategoryList.whatsappBackupType))
            return Double.valueOf("" + getDirectorySize(new File(WhatsAppBackupScanner.getWhatsAppDirectory())).doubleValue());
        if (key.equals(CategoryList.lineBackupType))
            return Double.valueOf("" + getDirectorySize(new File(LineBackupScanner.getBackupDirPath())).doubleValue());
        if (key.equals(CategoryList.filesType)) {
            App.getInstance().settingsManager.scan(SenderSession.getInstance().isTrialMode());
            return parseDouble("" + App.getInstance().settingsManager.getCount());
        }
        return null;
    }
    /**
     * Physical diagonal from pixel size over dpi on each axis: 1080x1920 at 480 dpi both ways is
     * 2.25 by 4 inches, so sqrt(5.0625 + 16) is about 4.59.
     */
    public static double getScreenDiagonalInches(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float screenWidth = dm.widthPixels;
        float screenHeight = dm.heightPixels;
        float x, y;
        x = (screenWidth / dm.xdpi);
        y = (screenHeight / dm.ydpi);
        double diagonalInches = Math.sqrt(x * x + y * y);
        return diagonalInches;
    }
    /**
     * A 4.59-inch screen passes screenSize 4 but not 5.
     */
    public static boolean isScreenAtLeast(Activity activity, int screenSize) {
        boolean result = false;
        result = (getScreenDiagonalInches(activity) >= screenSize);
        return result;
    }
    /**
     * Calls the non-public getMobileDataEnabled on the ConnectivityManager by reflection; any
     * failure is logged and reported as enabled (true).
     */
    public static boolean isMobileDataEnabled(Context mContext) {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean mobileDataEnabled = true;
        try {
            Class cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass
                    .getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            mobileDataEnabled = (Boolean) method.invoke(cm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mobileDataEnabled;
    }
    /**
     * Returns the milliseconds since startTransferTimer, with pauses already folded in by
     * resumeTransferTimer; with no stored start the result is about 0. The keys are cleared later
     * on App.workerHandler, so a startTransferTimer call made before that runnable runs still sees
     * the old start and keeps it.
     */
    public static long stopTransferTimer() {
        long startedAt = PrefsStore.getInstance().getOrDefault("transferStartTime", System.currentTimeMillis());
        long timeTaken = System.currentTimeMillis() - startedAt;
        Log.v("transferTimeHandling", "timeTaken = " + timeTaken);
        App.getInstance().workerHandler.post(new Runnable() {
            @Override
            public void run() {
                clearTransferTimers();
            }
        });
        return timeTaken;
    }
    /**
     * Moves the stored start forward by the pause length so that elapsed time leaves the pause
     * out. With start 1,000, pause at 5,000 and resume at 8,000, the pause is 3,000 ms and the new
     * start is 4,000. With no stored pause start, the pause counts as 0.
     */
    public static long resumeTransferTimer() {
        long pauseStartedAt = PrefsStore.getInstance()
                .getOrDefault("transferPauseStartTime", System.currentTimeMillis());
        long pauseTimeTaken = System.currentTimeMillis() - pauseStartedAt;
        long startTime = PrefsStore.getInstance()
                .getOrDefault("transferStartTime", System.currentTimeMillis());
        startTime += pauseTimeTaken;
        PrefsStore.getInstance().put("transferStartTime", startTime);
        PrefsStore.getInstance().remove("transferPauseStartTime");
        return pauseTimeTaken;
    }
    /**
     * Keeps an existing start, so calling again after a pause or reconnect does not reset elapsed
     * time; stopTransferTimer or clearTransferTimers must run before a fresh transfer is timed.
     */
    public static void startTransferTimer() {
        if (PrefsStore.getInstance().contains("transferStartTime"))
            return;
        long startTime = System.currentTimeMillis();
        PrefsStore.getInstance().put("transferStartTime", startTime);
    }
    public static void clearTransferTimers() {
        PrefsStore.getInstance().remove("transferStartTime");
        PrefsStore.getInstance().remove("transferPauseStartTime");
    }
    /**
     * Strings go through Boolean.valueOf, so only "true" in any letter case is true; Boolean
     * values unbox; null and every other type give false.
     */
    public static boolean toBoolean(Object odate) {
        boolean retVal = false;
        if (odate != null) {
            if (odate instanceof String) {
                String value = (String) odate;
                retVal = Boolean.valueOf(value);
            } else if (odate instanceof Boolean)
                retVal = (Boolean) odate;
        }
        return retVal;
    }
    /**
     * Truncates: 1999 ms gives 1.
     */
    public static long millisToSeconds(long millis) {
        return TimeUnit.MILLISECONDS.toSeconds(millis);
    }
    /**
     * The double is cast to long before conversion, so 1999.9 ms gives 1 s.
     */
    public static long doubleToSeconds(double millis) {
        return millisToSeconds((long) millis);
    }
    /**
     * Free space on the primary external storage. API 18+ reads bytes directly; older versions
     * multiply block size by block count after widening to long, so large volumes do not overflow
     * int.
     */
    public static double getAvailableSpaceMb() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long sdAvailSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            sdAvailSize = stat.getAvailableBytes();
        } else {
            sdAvailSize = (long) stat.getBlockSize()
                    * stat.getAvailableBlocks();
        }
        // Whole megabytes only
        return sdAvailSize / (1024 * 1024);
    }
    /**
     * Picks the largest binary unit whose value exceeds 1 and formats it with "#.0", with no space
     * before the unit: 1536 gives "1.5KB". The thresholds are strict, so exactly 1024 bytes stays
     * "1024.0Bytes".
     */
    public static String formatBytes(long fileSize) {
        DecimalFormat df = new DecimalFormat("#.0");
        double kilobyte = fileSize / 1024.0;
        double megabyte = kilobyte / 1024;
        double gigabyte = megabyte / 1024;
        double terabyte = gigabyte / 1024;
        if (terabyte > 1) return df.format(terabyte) + "TB";
        if (gigabyte > 1) return df.format(gigabyte) + "GB";
        if (megabyte > 1) return df.format(megabyte) + "MB";
        if (kilobyte > 1) return df.format(kilobyte) + "KB";
        return df.format((double) fileSize) + "Bytes";
    }
    /**
     * Same thresholds as formatBytes, but formatted through formatDecimal with one decimal and a
     * space: 1536 gives "1.5 KB".
     */
    public static String formatBytesDecimal(double fileSizeReg) {
        double kilobyte = fileSizeReg / 1024;
        double megabyte = kilobyte / 1024;
        double gigabyte = megabyte / 1024;
        double terabyte = gigabyte / 1024;
        if (terabyte > 1) return formatDecimal(terabyte, 1) + " TB";
        if (gigabyte > 1) return formatDecimal(gigabyte, 1) + " GB";
        if (megabyte > 1) return formatDecimal(megabyte, 1) + " MB";
        if (kilobyte > 1) return formatDecimal(kilobyte, 1) + " KB";
        return formatDecimal(fileSizeReg, 1) + " Bytes";
    }
    /**
     * Uses String.format with the default locale, so the decimal separator may be a comma;
     * (3.14159, 2) gives "3.14" in an English locale.
     */
    public static String formatDecimal(double value, int decimals) {
        return String.format("%." + decimals + "f", value);
    }
    /**
     * formatBytesDecimal with a chosen number of decimals: (1572864, 2) gives "1.50 MB".
     */
    public static String formatBytesWithDecimals(double fileSizeReg, int decimals) {
        double kilobyte = fileSizeReg / 1024;
        double megabyte = kilobyte / 1024;
        double gigabyte = megabyte / 1024;
        double terabyte = gigabyte / 1024;
        if (terabyte > 1) return formatDecimal(terabyte, decimals) + " TB";
        if (gigabyte > 1) return formatDecimal(gigabyte, decimals) + " GB";
        if (megabyte > 1) return formatDecimal(megabyte, decimals) + " MB";
        if (kilobyte > 1) return formatDecimal(kilobyte, decimals) + " KB";
        return formatDecimal(fileSizeReg, decimals) + " Bytes";
    }
    /**
     * Number part only; pair it with getSizeUnit, which uses the same strict thresholds, to show
     * value and unit separately.
     */
    public static String formatBytesSimple(double fileSizeReg, int decimals) {
        double kilobyte = fileSizeReg / 1024;
        double megabyte = kilobyte / 1024;
        double gigabyte = megabyte / 1024;
        double terabyte = gigabyte / 1024;
        if (terabyte > 1) return formatDecimal(terabyte, decimals);
        if (gigabyte > 1) return formatDecimal(gigabyte, decimals);
        if (megabyte > 1) return formatDecimal(megabyte, decimals);
        if (kilobyte > 1) return formatDecimal(kilobyte, decimals);
        return formatDecimal(fileSizeReg, decimals);
    }
    /**
     * gigabyte / 1024 is the terabyte value. 2048 bytes gives "KB" and exactly 1024 gives "Bytes",
     * matching formatBytesSimple.
     */
    public static String getSizeUnit(double fileSizeReg) {
        double kilobyte = fileSizeReg / 1024;
        double megabyte = kilobyte / 1024;
        double gigabyte = megabyte / 1024;
        if (gigabyte / 1024 > 1) return "TB";
        if (gigabyte > 1) return "GB";
        if (megabyte > 1) return "MB";
        if (kilobyte > 1) return "KB";
        return "Bytes";
    }
    /**
     * Splits seconds into days, hours, minutes and seconds, each the remainder after the larger
     * units. The colon text is built from the smallest unit up, leaving out zero units, and the
     * word is that of the largest non-zero unit. 3725 s gives 1 h, 2 min and 5 s: decimals 1
     * returns "Hr", 2 returns "01:02:05", and any other value returns "01:02:05 Hr". Zero seconds
     * gives "- -" with an empty word.
     */
    public static String formatDuration(long seconds, int decimals) {
        long days = TimeUnit.SECONDS.toDays(seconds);
        long hours = TimeUnit.SECONDS.toHours(seconds) - (days * 24);
        long minute = TimeUnit.SECONDS.toMinutes(seconds)
                - (TimeUnit.SECONDS.toHours(seconds) * 60);
        long second = TimeUnit.SECONDS.toSeconds(seconds)
                - (TimeUnit.SECONDS.toMinutes(seconds) * 60);
        String arabicString = "";
        String englishString = "";
        if (second > 0) {
            englishString = second == 1 ? "sec" : "secs";
            arabicString = "" + twoDigits(second);
        }
        if (minute > 0) {
            englishString = minute == 1 ? "Min" : "Mins";
            arabicString = twoDigits(minute)
                    + (arabicString.isEmpty() ? "" : ":") + arabicString;
        }
        if (hours > 0) {
            englishString = hours == 1 ? "Hr" : "Hrs";
            arabicString = twoDigits(hours)
                    + (arabicString.isEmpty() ? "" : ":") + arabicString;
        }
        if (days > 0) {
            // Days are not zero-padded, so 90,000 s gives "1:01" with the word "d".
            englishString = days == 1 ? "d" : "days";
            arabicString = days
                    + (arabicString.isEmpty() ? "" : ":") + arabicString;
        }
        if (arabicString.isEmpty())
            arabicString = "- -";
        if (decimals == 1)
            return englishString;
        else if (decimals == 2)
            return arabicString;
        else
            return arabicString + " " + englishString;
    }
    public static String formatDurationDefault(long seconds) {
        return formatDuration(seconds, 0);
    }
    /**
     * The double wrappers truncate toward zero before formatting; this one returns only the colon
     * text (decimals 2).
     */
    public static String formatDurationSeconds(double seconds) {
        return formatDuration(new Double(seconds).longValue(), 2);
    }
    /**
     * Returns only the unit word, e.g. "Hr" for 3725.
     */
    public static String formatDurationWithUnit(double seconds) {
        return formatDuration(new Double(seconds).longValue(), 1);
    }
    /**
     * Colon text and word together, e.g. "01:02:05 Hr".
     */
    public static String formatDurationShort(double seconds) {
        return formatDuration(new Double(seconds).longValue(), 0);
    }
    /**
     * Zero-pads to at least two digits: 5 gives "05", and 123 stays "123".
     */
    public static String twoDigits(long o) {
        return String.format("%02d", o);
    }
    public static void openStoreListing(Activity activity, String pkgName) {
        boolean alternativeStoreEnabled = false;
        if (AppModeHelper.isAmazonStore() || AppModeHelper.isAmazonDevice())
            alternativeStoreEnabled = true;
        if (alternativeStoreEnabled) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + pkgName)));
            } catch (ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("http://www.amazon.com/gp/mas/dl/android?p=" + pkgName)));
            }
        } else {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
            } catch (ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("http://play.google.com/store/apps/details?id=" + pkgName)));
            }
        }
    }
    /**
     * Does nothing when the package is missing or has no launcher activity, because the launch
     * intent is then null.
     */
    public static void launchApp(Activity activity, String pkgName) {
        PackageManager pm = activity.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(pkgName);
        if (launchIntent != null) {
            activity.startActivity(launchIntent);
        }
    }
    /**
     * Scale is densityDpi over the 160 dpi baseline, so at 480 dpi 10 dp gives 30 px; the result
     * is not rounded.
     */
    public static float dpToPx(float dp, Context context) {
        float scale = context.getResources().getDisplayMetrics().densityDpi
                / (float) DisplayMetrics.DENSITY_DEFAULT;
        float pixels = dp * scale;
        return pixels;
    }
    /**
     * Returns "NA" if the package lookup fails.
     */
    public static String getVersionName() {
        try {
            PackageInfo pInfo = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0);
            String version = pInfo.versionName;
            return version;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "NA";
    }
    public static void setViewEnabled(View view, boolean enabled) {
        if (view != null)
            view.setEnabled(enabled);
    }
    public static boolean isAndroid10OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
    public static boolean isAndroid11OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
    /** The last dialog made through replaceDialog: the one clearAppDialogs closes. */
    private static MessageDialog lastDialog;

    /**
     * Dismisses the dialog passed in, not the previous lastDialog. It then creates and records a
     * new MessageDialog that is not yet shown, which clearAppDialogs can later close. Callers pass
     * their current dialog and keep the returned one.
     */
    public static MessageDialog replaceDialog(Context context, MessageDialog dialog2) {
        dismissDialog(dialog2);
        lastDialog = new MessageDialog(context);
        return lastDialog;
    }
    /**
     * Dismisses lastDialog if it is showing and forgets it, so a second call does nothing.
     */
    public static void clearAppDialogs() {
        dismissDialog(lastDialog);
        lastDialog = null;
    }
    /**
     * API 24+ takes an explicit flag; legacy mode matches the older single-argument parsing.
     */
    public static Spanned fromHtml(String html) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
    }
    /**
     * Accepts null and only dismisses a dialog that is currently showing.
     */
    public static void dismissDialog(MessageDialog dialog2) {
        if (dialog2 != null && dialog2.isShowing()) {
            dialog2.dismiss();
        }
    }
    public static void openLocationSettings(Context context) {
        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(myIntent);
    }
    /**
     * Hides the keyboard using the view's window token; a null view does nothing.
     */
    public static void hideSoftKeyboard(Context context, View viewInT) {
        if (viewInT != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(viewInT.getWindowToken(), 0);
        }
    }
    /**
     * Uses the application context's input manager; edittext must not be null.
     */
    public static void hideKeyboardFromField(EditText edittext) {
        InputMethodManager imm = (InputMethodManager) App.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
    }
    /**
     * Opens the system app details screen for pkgName via a "package" URI.
     */
    public static void openAppSettings(Context context, final String pkgName) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", pkgName, null);
        intent.setData(uri);
        context.startActivity(intent);
    }
    /**
     * Shows a rating prompt that cannot be cancelled, so the user must press one of its two
     * buttons. Title and message are format strings filled with app_name. Each button dismisses
     * the dialog and reports "in-app rating", with 0 for close or 1 for rate. Rate then opens a
     * fixed web store page on the platform detected by isQnx, and this app's store listing
     * everywhere else.
     */
    public static void showRateDialog(final Activity activity, String purpose) {
        final MessageDialog dialog2 = new MessageDialog(activity);
        dialog2.setCancelable(false);
        String title = String.format(activity.getString(R.string.rate_appname),
                activity.getString(R.string.app_name));
        String message = String.format(activity.getString(R.string.kindly_rate_it),
                activity.getString(R.string.app_name));
        final String closedId = "in-app rating";
        dialog2.setTitle(title);
        dialog2.setDescriptionText(message);
        dialog2.setNegativeButton(R.string.close,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissDialog(dialog2);
                        sendEvent(closedId, 0);
                    }
                });
        dialog2.setPositiveButton(R.string.rate_it_now,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissDialog(dialog2);
                        sendEvent(closedId, 1);
                        if (isQnx()) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://appworld.blackberry.com/webstore/content/39950905/")));
                        } else {
                            openStoreListing(activity, App.getContext().getPackageName());
                        }
                    }
                });
        // Showing a dialog for a finishing activity can fail with a bad window token, so the
        // prompt is skipped then.
        if (!activity.isFinishing()) {
            dialog2.show();
        }
    }
    /**
     * Uppercases only the first character; null or empty input gives "".
     */
    public static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
    /**
     * Copies size bytes from start into a new array of length size. Indices past the end of
     * srcBuffer are logged and skipped, leaving zeros: a 4-byte source with start 2 and size 4
     * gives {b2, b3, 0, 0}.
     */
    public static byte[] copyBytes(byte[] srcBuffer, int start, int size) {
        byte[] settingsData = new byte[size];
        for (int i = start; i < start + size; i++) {
            try {
                settingsData[i - start] = srcBuffer[i];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return settingsData;
    }
    public static String getAndroidVersionInfo() {
        String artName = "Android SDK: " + Build.VERSION.SDK_INT;
        artName += " (" + Build.VERSION.RELEASE + ")";
        return artName;
    }
    /**
     * Lowercase hex MD5 of the string's bytes in the platform default charset. Each byte is padded
     * to two digits, so a successful result is 32 characters. Returns "" if hashing fails.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Big-endian 4 bytes: 258 gives {0, 0, 1, 2}.
     */
    public static byte[] intToBytes(int i) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[4]);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putInt(i);
        return bb.array();
    }
    /**
     * Joins the truncated count, the unit, an "s" when the count exceeds 1, a space and the
     * cloud_created_on_ago string; units arrive from formatTimeAgo with a leading space.
     */
    public static String formatRelativeTime(double dbSeconds, String unit) {
        long seconds_difference = (long) dbSeconds;
        String formatted = seconds_difference + (dbSeconds > 1.0 ? unit + "s" : unit) + " " + App.getContext().getString(R.string.cloud_created_on_ago);
        return formatted;
    }
    /**
     * seconds is a Unix time in seconds. The absolute gap to now picks the largest unit that
     * reaches 1, using 365-day years (31,536,000 s) and months of about 30.4 days (2,628,000 s). A
     * 90,000 s gap is under a month, so it reports 1 day. Future times read like past ones because
     * of Math.abs.
     */
    public static String formatTimeAgo(long seconds) {
        Date cloudDate = new Date(seconds * 1000L);
        Date currentDate = new Date();
        long diff = currentDate.getTime() - cloudDate.getTime();
        diff = Math.abs(diff);
        long seconds_milli = TimeUnit.MILLISECONDS.toSeconds(diff);
        Double years = (double) seconds_milli / 31536000;
        if (Math.floor(years) > 0) {
            return formatRelativeTime(Math.floor(years), " " + App.getContext().getString(R.string.cloud_created_on_year));
        }
        Double months = (double) seconds_milli / 2628000;
        if (Math.floor(months) > 0) {
            return formatRelativeTime(Math.floor(months), " " + App.getContext().getString(R.string.cloud_created_on_month));
        }
        Double days = (double) seconds_milli / 86400;
        if (Math.floor(days) > 0) {
            return formatRelativeTime(Math.floor(days), " " + App.getContext().getString(R.string.cloud_created_on_day));
        }
        Double hours = (double) seconds_milli / 3600;
        if (Math.floor(hours) > 0) {
            return formatRelativeTime(Math.floor(hours), " " + App.getContext().getString(R.string.cloud_created_on_hour));
        }
        Double minutes = (double) seconds_milli / 60;
        if (Math.floor(minutes) > 0) {
            return formatRelativeTime(Math.floor(minutes), " " + App.getContext().getString(R.string.cloud_created_on_minute));
        }
        Double seconds_ = (double) seconds_milli;
        return formatRelativeTime(Math.floor(seconds_), " " + App.getContext().getString(R.string.cloud_created_on_second));
    }
    /**
     * Estimates the seconds left for the unsent part of a category from its "est_time" rate in
     * App.cachedValues, read as milliseconds per unit. Total 500, sent 100 and est_time 20 give
     * 400 × 20 / 1000 = 8, and fullValue rounds to a whole number. A missing rate yields 0. The
     * result is -1 when the cache or category is missing or anything throws.
     */
    public static double estimateTime(String catName, long sentData, double totalData, boolean fullValue) {
        try {
            if (App.getInstance().cachedValues == null)
                return -1;
            HashMap<String, Object> category = App.getInstance().cachedValues.get(catName);
            if (category == null)
                return -1;
            totalData = totalData - sentData;
            double estimated_time = totalData * parseDouble(toNullableString(category.get("est_time")));
            estimated_time = estimated_time / 1000;
            if (fullValue)
                return Double.valueOf(Math.round(estimated_time));
            else
                return estimated_time;
        } catch (Exception e) {
            return -1;
        }
    }
    /**
     * Reads to the end of the stream in 1 KB chunks; the caller keeps ownership and must close
     * inputStream.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[1024];

        while ((nRead = inputStream.read(data)) != -1) {
            buffer.write(data, 0, nRead);
        }

        return buffer.toByteArray();
    }
    /**
     * Line terminators become "\n", and each line, the last included, ends with one. A read error
     * returns "", while failure to open the file throws FileNotFoundException to the caller.
     */
    public static String readFileToString(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
                // close failures are ignored
            }
        }
    }
    public static String bytesToCString(byte[] buffer) throws UnsupportedEncodingException {
        if (buffer == null)
            return "";
        // Decode up to the first NUL byte, or the whole buffer if there is none
        int zeroIndex = buffer.length;
        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] ==
                    0x00) {
                zeroIndex = i;
                break;
            }
        }
        return new String(buffer, 0, zeroIndex, "UTF-8");
    }
    /**
     * Returns the ID cached in prefs under SmartioConfig.deviceUdidKey, reading
     * Settings.Secure.ANDROID_ID and storing it on first use; an empty stored value triggers a
     * fresh read. commit writes synchronously, so the value is persisted before this returns.
     */
    public static String getAndroidId() {
        String android_id = App.getInstance().prefs.getString(SmartioConfig.deviceUdidKey, "");
        if (android_id.length() > 0)
            return android_id;
        android_id = android.provider.Settings.Secure.getString(App.getContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        SharedPreferences.Editor editor = App.getInstance().prefs.edit();
        editor.putString(SmartioConfig.deviceUdidKey, android_id);
        editor.commit();
        return android_id;
    }
    /**
     * Returns a fixed JSON literal shaped like an authentication response.
     */
    public static String getSampleAuthJson() {
        String json = "{\"success\":1,\"user_type\":\"transfer\",\"in_app_user\":true,\"token\":\"YOUR_AUTH_TOKEN\",\"subnet\":\"255.255.255.0\",\"user_login_id\":\"100001\",\"internet_use\":true,\"show_warning\":false,\"dont_calculate_space\":false,\"wifi_direct\":true,\"is_limited\":false,\"description\":\"Authenticated\",\"ads_details\":{\"banner\":{\"heavy\":true},\"interstitial\":{\"heavy\":true},\"video\":{\"none\":true},\"rewarded\":{\"heavy\":true},\"native\":{\"heavy\":true},\"sponsored_app_ad\":{\"heavy\":true}},\"ad_preference\":0,\"banner_preference\":0,\"cap_list\":[\"Contacts\",\"Pictures\",\"Videos\",\"SMS\",\"Audio\",\"Bookmarks\",\"Applications\",\"Calendars\",\"MMS\",\"Call Logs\",\"Reminders\",\"WhatsApp Backup\",\"Line Backup\",\"Files\",\"Memos\",\"Settings\"]}";
        return json;
    }
    /**
     * getSSID usually wraps the network name in double quotes; takePasswordOf can strip them.
     */
    public static String getWifiSsid(Context ctx) {
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }
    /**
     * Acquires a client and releases it at once, just to learn whether any provider answers for
     * the URI.
     */
    public static boolean isProviderAvailable(Uri contentUri) {
        ContentProviderClient cpc = App.getContext().getContentResolver().acquireContentProviderClient(contentUri);
        if (cpc != null) {
            cpc.release();
            return true;
        }
        return false;
    }
    /**
     * Bytes per TransferListAdapter unit, as decimal text: unitMb gives "1048576", and unknown
     * units give "1". The TB product starts from a long literal because 1024^4 exceeds int, while
     * the GB product still fits in int.
     */
    public static String unitMultiplier(String string) {
        long multiplier = 1;
        if (string.equals(TransferListAdapter.unitTb)) {
            multiplier = 1024L * 1024 * 1024 * 1024;
        } else if (string.equals(TransferListAdapter.unitGb)) {
            multiplier = 1024 * 1024 * 1024;
        } else if (string.equals(TransferListAdapter.unitMb)) {
            multiplier = 1024 * 1024;
        } else if (string.equals(TransferListAdapter.unitKb)) {
            multiplier = 1024;
        }
        return "" + multiplier;
    }
    /**
     * Runs on an AsyncTask and posts to SmartioConfig.logEventUrl with request_type "1", type set
     * to the event name, and value a JSON object holding the login ID and the value as text.
     */
    public static void reportEvent(final String eventName, final int eventValue) {
        AsyncTaskUtils.executeTask(new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                HashMap<String, String> postParams = new HashMap<String, String>();
                postParams.put("request_type", "1");
                postParams.put("type", eventName);
                JSONObject eventObject = new JSONObject();
                JsonHelper.putString(eventObject, "login_id", PurchaseUtils.getLoginId());
                JsonHelper.putString(eventObject, "value", "" + eventValue);
                postParams.put("value", eventObject.toString());
                HttpClient.post(SmartioConfig.logEventUrl, postParams);
                return null;
            }
        });
    }
    /**
     * Prefers the user-set device name from global settings on API 17+, falling back to
     * Build.MODEL when it is absent or empty.
     */
    public static String getDeviceName(Context context) {
        String deviceNameStr = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            deviceNameStr = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        }
        if (deviceNameStr == null || TextUtils.isEmpty(deviceNameStr)) {
            deviceNameStr = Build.MODEL;
        }
        return deviceNameStr;
    }
    /**
     * Avoids repeating the maker: with maker "abc", model "abc X1" gives "Abc X1" and model "X1"
     * also gives "Abc X1". The prefix test is case-sensitive.
     */
    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    /**
     * Copies in 1 KB chunks, creating or overwriting dest; nested finally blocks close the output
     * and then the input even when a write fails.
     */
    public static void copyFile(File source, File dest) throws IOException {
        InputStream is = new FileInputStream(source);
        try {
            OutputStream os = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
    }
    /**
     * Fixed list of nine runtime permissions requested together; its storage entries are the read
     * and write permissions, not the API 30 manage permission chosen by getPermissionName.
     */
    public static String[] getRequiredPermissions() {
        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add("android.permission.READ_CONTACTS");
        permissions.add("android.permission.WRITE_CONTACTS");
        permissions.add("android.permission.READ_CALENDAR");
        permissions.add("android.permission.WRITE_CALENDAR");
        permissions.add("android.permission.CAMERA");
        permissions.add("android.permission.READ_PHONE_STATE");
        permissions.add("android.permission.ACCESS_COARSE_LOCATION");
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        return permissions.toArray(new String[permissions.size()]);
    }
    /**
     * While App.isPaused, the values kept by LoginStore win; otherwise useCached chooses
     * PurchaseUtils over the live SourceSessionManager. getCategoryLabel (which returns the
     * username) and getCategories follow the same rule.
     */
    public static String getLoginId(boolean useCached) {
        if (App.getInstance().isPaused)
            return LoginStore.getLoginId();
        return useCached ? PurchaseUtils.getLoginId() : SourceSessionManager.getLoginId();
    }
    public static String getCategoryLabel(boolean useCached) {
        if (App.getInstance().isPaused)
            return LoginStore.getUsername();
        return useCached ? PurchaseUtils.getUsername() : SourceSessionManager.getUsername();
    }
    public static ArrayList<String> getCategories(boolean useCached) {
        if (App.getInstance().isPaused)
            return LoginStore.getCapabilities();
        return useCached ? PurchaseUtils.getCapabilities() : SourceSessionManager.getCapabilities();
    }
    public static String nullToEmpty(String strin) {
        if (strin == null)
            return "";
        return strin;
    }
    /**
     * Unix time in whole seconds, as text.
     */
    public static String currentTimeSeconds() {
        return "" + System.currentTimeMillis() / 1000L;
    }
    /**
     * Count-based variant: totalVal is stored as the plain number.
     */
    public static HashMap<String, Object> initTransferEntry(HashMap<String, Object> entry,
                                                            long totalSize, long sentData) {
        return fillTransferEntry(entry, totalSize, false, sentData);
    }
    /**
     * Prepares a progress map in place for TransferListAdapter and returns the same map. A missing
     * start time is seeded as seconds text, and a missing current value as "0". When nothing has
     * been sent, timeLeft comes from estimateTime converted to milliseconds; once something has,
     * lastTimeLeft is backdated 10 s instead. isByteBased chooses whether totalVal is formatted by
     * TransferListAdapter.formatSize or stored as the raw count.
     */
    public static HashMap<String, Object> fillTransferEntry(HashMap<String, Object> entry,
                                                            long totalSize, boolean isByteBased, long sentData) {
        if (toLong(entry.get(TransferListAdapter.startTimeKey)) <= 0) {
            entry.put(TransferListAdapter.startTimeKey, currentTimeSeconds());
        }
        if (toNullableString(entry.get(TransferListAdapter.currentValKey)) == null) {
            entry.put(TransferListAdapter.currentValKey, "0");
        }
        // A first call stamps the current time in milliseconds; later calls add sentData to the
        // stored estimation start.
        long startTime = toLong(entry.get(TransferListAdapter.estimationStartKey));
        if (startTime <= 0)
            startTime = System.currentTimeMillis();
        else
            startTime = toLong(entry.get(TransferListAdapter.estimationStartKey)) + sentData;
        long currentVal = toLong(entry.get(TransferListAdapter.currentValKey));
        String categoryName = String.valueOf(entry.get(TransferListAdapter.nameKey));
        long lastTimeLeft = System.currentTimeMillis();
        double totalEstimatedTime = AppUtils.estimateTime(categoryName,
                0, totalSize, true);
        if (currentVal > 0) {
            lastTimeLeft = lastTimeLeft - 10000;
        } else {
            // estimateTime returns -1 when no rate is cached, which becomes -1000 ms here.
            long estimatedValue = TimeUnit.SECONDS.toMillis((long) totalEstimatedTime);
            entry.put(TransferListAdapter.timeLeftKey, estimatedValue);
        }
        entry.put(TransferListAdapter.lastTimeLeftKey, lastTimeLeft);
        entry.put(TransferListAdapter.waitingKey, String.valueOf(false));
        entry.put(TransferListAdapter.estimationStartKey, startTime);
        entry.put(TransferListAdapter.lastIntervalCountKey, currentVal);
        if (isByteBased) {
            String formattedSize = TransferListAdapter.formatSize(totalSize, entry);
            entry.put(TransferListAdapter.totalValKey, formattedSize);
        } else
            entry.put(TransferListAdapter.totalValKey, String.valueOf(totalSize));
        return entry;
    }
    /**
     * Whole days from now to the date, truncated toward zero: a past date gives a negative number,
     * and anything under 24 hours either way gives 0. Unparseable text falls back to now in
     * parseDate, giving 0.
     */
    public static long daysUntil(String dateString) {
        Date pastDate = parseDate(dateString);
        Date currentDate = new Date();
        long diff = pastDate.getTime() - currentDate.getTime();
        TimeUnit time = TimeUnit.DAYS;
        long diffrence = time.convert(diff, TimeUnit.MILLISECONDS);
        return diffrence;
    }
    /**
     * Rewrites "yyyy-MM-dd HH:mm:ss" text as "dd/MM/yyyy"; input that does not parse is returned
     * unchanged.
     */
    public static String formatDateString(String input) {
        SimpleDateFormat FORMATTER =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat formatter =
                new SimpleDateFormat("dd/MM/yyyy");
        try {
            return formatter.format(FORMATTER.parse(input));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return input;
    }
    /**
     * Returns the trimmed text between the first and second dash: "Model - X1" gives "X1", and
     * "a-b-c" gives "b". Text without a dash comes back whole, and null or empty input gives "NA".
     */
    public static String getAfterDash(String input) {
        if (input != null && !TextUtils.isEmpty(input)) {
            String[] parts = input.split("-");
            if (parts.length > 1) {
                if (!TextUtils.isEmpty(parts[1]))
                    parts[1] = parts[1].trim();
                return parts[1];
            } else
                return input;
        }
        return "NA";
    }
    /**
     * Copies name, count and size_in_byte; JSONObject.get throws JSONException if any of them is
     * missing.
     */
    public static HashMap<String, Object> storageInfoFromJson(JSONObject jObj) throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>(3);
        map.put(TransferListAdapter.nameKey, jObj.get("name"));
        map.put("count", jObj.get("count"));
        map.put("size_in_byte", jObj.get("size_in_byte"));
        return map;
    }
    /**
     * Drops the text from the last dot on: "photo.jpg" gives "photo", and "a.b.c" gives "a.b";
     * with no dot the input is returned.
     */
    public static String getParentName(String input) {
        int dotPos = input.lastIndexOf('.');
        if (dotPos == -1)
            return input;
        else
            return input.substring(0, dotPos);
    }
    /**
     * value is in MB: 2048 gives "2.00 GB", 0.005 gives "5.12 KB", and anything in between stays
     * in MB. Only one step up or down is taken, so 2 TB reads "2048.00 GB".
     */
    public static String formatMegabytes(double value) {
        String unit = "MB";
        if (value >= 1024) {
            value /= 1024;
            unit = "GB";
        } else if (value < 0.01) {
            value = value * 1024;
            unit = "KB";
        }
        return formatDecimal(value, 2) + " " + unit;
    }
    /**
     * Storage categories and audio report a size with count 0; all others report a count with size
     * 0. Both values come from settingsManager.getValue, whose first flag tells which is wanted.
     * The "name" key here is literal, while storageInfoFromJson uses TransferListAdapter.nameKey.
     */
    public static HashMap<String, Object> getStorageInfo(String key) {
        HashMap<String, Object> map = new HashMap<String, Object>(3);
        map.put("name", key);
        if (isStorageCategory(key) || CategoryList.audioType.equals(key)) {
            map.put("count", 0);
            map.put("size_in_byte", App.getInstance().settingsManager.getValue(true, key, true));
        } else {
            map.put("size_in_byte", 0);
            map.put("count", App.getInstance().settingsManager.getValue(false, key, true));
        }
        return map;
    }
}
