/*
 * Builds endpoint URLs by appending a path to a base. Most endpoints use getBaseUrl, which prefers
 * the "base_url" preference over a default under SmartioConfig.hostUrl. The bucket endpoints use
 * getBackendUrl and "base_backend_url" in the same way, and two web pages sit on hostUrl directly.
 * Each getter rereads the preferences and hostUrl, so an override takes effect from the next call.
 */
package app.transfer;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.zenvira.smartio.App;

public class ServerUrls
{
    /**
     * Always uses the default base, so a stored "base_url" never redirects authentication.
     */
    public static String getAuthUrl()
    {
        return getDefaultBaseUrl() + "auth_c";
    }

    public static String getUpdatePushTokenUrl()
    {
        return getBaseUrl() + "update_push_token";
    }

    public static String getLogUrl()
    {
        return getBaseUrl() + "log";
    }

    public static String getSyncUrl()
    {
        return getBaseUrl() + "sync";
    }

    public static String getUnscheduleBackupUrl()
    {
        return getBaseUrl() + "unschedule_backup";
    }

    /**
     * On the server host (SmartioConfig.hostUrl); neither stored override affects it.
     */
    public static String getSuccessUrl()
    {
        return SmartioConfig.hostUrl.trim() + "sandbox_c/web/success.php";
    }

    public static String getAccountUpdateUrl()
    {
        return getBaseUrl() + "account_update_c";
    }

    public static String getCreateAccountUrl()
    {
        return getBaseUrl() + "create_account";
    }

    public static String getDeleteAccountUrl()
    {
        return getBaseUrl() + "delete_account";
    }

    public static String getStoragePackageDetailsUrl()
    {
        return getBaseUrl() + "storage_package_details";
    }

    public static String getStorageCalculationsUrl()
    {
        return getBaseUrl() + "storage_calculations";
    }

    public static String getEmptyBucketUrl()
    {
        return getBackendUrl() + "empty_bucket";
    }

    public static String getDeleteBucketUrl()
    {
        return getBackendUrl() + "delete_bucket";
    }

    public static String getRestoreOptionsUrl()
    {
        return getBaseUrl() + "restore_options";
    }

    public static String getWebIndexUrl()
    {
        return SmartioConfig.hostUrl.trim() + "sandbox_c/web/index.php";
    }

    /**
     * Uri.getHost returns null when the base has no host, such as an override stored without a
     * scheme.
     */
    public static String getHost()
    {
        Uri uri = Uri.parse(getBaseUrl());
        return uri.getHost();
    }

    /**
     * An empty or missing preference falls back to the default. A stored value is used as-is, so
     * without a trailing "/" a path like "empty_bucket" gets glued onto its last segment.
     */
    public static String getBackendUrl()
    {
        String host = App.getInstance().prefs.getString("base_backend_url", "");
        if (TextUtils.isEmpty(host))
        {
            return getDefaultBackendUrl();
        }
        else
        {
            return host;
        }
    }

    public static final String getDefaultBackendUrl()
    {
        return SmartioConfig.hostUrl.trim() + "sandbox_c/api/v3/";
    }

    /**
     * Null or empty input is ignored, so an override can't be cleared here. commit writes
     * synchronously, and its boolean result is not checked.
     */
    public static void setBackendUrl(String host)
    {
        if (!TextUtils.isEmpty(host))
        {
            SharedPreferences prefs = App.getInstance().prefs;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("base_backend_url", host);
            editor.commit();
        }
    }

    public static String getBaseUrl()
    {
        String host = App.getInstance().prefs.getString("base_url", "");
        if (TextUtils.isEmpty(host))
        {
            return getDefaultBaseUrl();
        }
        else
        {
            return host;
        }
    }

    /**
     * Builds the same string as getDefaultBackendUrl; the two differ only in which preference
     * overrides them.
     */
    public static final String getDefaultBaseUrl()
    {
        return SmartioConfig.hostUrl.trim() + "sandbox_c/api/v3/";
    }

    public static void setBaseUrl(String host)
    {
        if (!TextUtils.isEmpty(host))
        {
            SharedPreferences prefs = App.getInstance().prefs;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("base_url", host);
            editor.commit();
        }
    }

    public static boolean isEnabled()
    {
        return true;
    }
}
