/*
 * Checks and requests Android runtime permissions. isPermissionGranted is the single check the
 * list helpers build on: it treats everything as granted below API 23 and, on API 30 and later,
 * answers MANAGE_EXTERNAL_STORAGE through isExternalStorageManager instead of checkSelfPermission.
 * The request methods all end in ActivityCompat.requestPermissions, whose answer reaches the
 * activity's onRequestPermissionsResult with the same request code.
 */
package app.sync;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.ActivityCompat;

import com.zenvira.smartio.App;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    public static boolean shouldShowRationale(Activity activity, String permission) {
        // Any exception from the support call is printed and reported as false.
        boolean b = false;
        try {
            b = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return b;
    }

    public static ArrayList<String> filterDenied(Context context, ArrayList<String> permissions) {
        ArrayList<String> denied = new ArrayList<>();
        // Keeps the input order and any duplicates; an empty input gives an empty list.
        for (int i = 0; i < permissions.size(); i++)
            if (!isPermissionGranted(context, permissions.get(i)))
                denied.add(permissions.get(i));
        return denied;
    }

    public static ArrayList<String> locationPermissions() {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add("android.permission.ACCESS_FINE_LOCATION");

        // Fine location is always included; coarse is added only below API 29.
        if(Build.VERSION.SDK_INT < 29)
            permissions.add("android.permission.ACCESS_COARSE_LOCATION");
        return permissions;
    }


    public static String storagePermission() {
        // Example: API 29 gets READ_EXTERNAL_STORAGE, API 30 and later MANAGE_EXTERNAL_STORAGE,
        // which the special case in isPermissionGranted checks.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R ?
        "android.permission.READ_EXTERNAL_STORAGE"
                : "android.permission.MANAGE_EXTERNAL_STORAGE";
    }

    public static boolean hasAllPermissions(Context context, List<String> permissions) {
        // Stops at the first denied permission; an empty list gives true.
        for (int i = 0; i < permissions.size(); i++)
            if (!isPermissionGranted(context, permissions.get(i)))
                return false;
        return true;
    }

    public static boolean isAllFilesGranted() {
        return Environment.isExternalStorageManager();
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        // Before API 23 permissions are granted at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT < 23) return true;

        int permCheck = context.checkSelfPermission(permission);
        boolean hasPermission = permCheck == PackageManager.PERMISSION_GRANTED;

        // MANAGE_EXTERNAL_STORAGE is granted through a settings screen, not the runtime dialog, so
        // the checkSelfPermission result is replaced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && "android.permission.MANAGE_EXTERNAL_STORAGE".equals(permission))
            hasPermission = PermissionUtils.isAllFilesGranted();

        return hasPermission;
    }

    public static boolean isPermissionGrantedForApp(String permission) {
        return isPermissionGranted(App.getContext(), permission);
    }

    public static void requestPermission(Activity activity, String permission, int requestCode) {
        String[] arr = {permission};
        requestPermissionArray(activity, arr, requestCode);

    }

    public static void requestPermissions(Activity activity, ArrayList<String> permissions, int requestCode) {
        String[] arr = new String[permissions.size()];
        // toArray fills the pre-sized array and returns it.
        arr = permissions.toArray(arr);
        requestPermissionArray(activity, arr, requestCode);

    }

    public static void requestPermissionArray(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
