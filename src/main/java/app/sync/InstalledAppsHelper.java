/*
 * Lists or counts installed apps not flagged as system apps, leaving out this app's own package.
 * Each method queries the package manager on its own, so a count and a list come from separate
 * snapshots and can differ if apps change between calls.
 */
package app.sync;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.zenvira.smartio.App;
import com.zenvira.smartio.greenrobot.GRApplication;

import java.util.ArrayList;
import java.util.List;

public class InstalledAppsHelper {

    public static ArrayList<GRApplication> getInstalledUserApps(int maxCount) {
        ArrayList<GRApplication> list = new ArrayList<>();
        PackageManager pm = App.getContext().getPackageManager();

        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo appInfo : apps) {
            // Only FLAG_SYSTEM is tested, so preinstalled apps that later received updates still
            // count as system apps.
            boolean isSystem = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

            if (!isSystem
                    && !appInfo.packageName.equals(App.getContext().getPackageName())) {
                list.add(
                        new GRApplication(
                                null,
                                appInfo.loadLabel(pm).toString(),
                                appInfo.packageName,
                                false
                        )
                );
            }
        }

        // Zero or less means no limit; otherwise apps beyond maxCount are dropped from the end, in
        // the package manager's order.
        if (maxCount > 0) {
            while (list.size() > maxCount)
                list.remove(list.size() - 1);
        }

        return list;
    }

    public static long countUserApps(boolean capToTwo) {
        long count = 0;
        PackageManager pm = App.getContext().getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo appInfo : apps) {
            boolean isSystem = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (!isSystem && !appInfo.packageName.equals(App.getContext().getPackageName())) {
                count++;
            }
        }

        // Example: 5 user apps with capToTwo give 2; 1 app gives 1 either way.
        if (capToTwo && count > 2)
            count = 2;

        return count;
    }
}
