package app.sync;

import android.os.Build;

/**
 * Which product this build is (the flags of the Smart Transfer app). Read from SmartioConfig's
 * static initialiser, so nothing here may touch App.
 */
public final class AppModeHelper {
    private AppModeHelper() {
    }

    public static boolean isSmartTransfer() {
        return true;
    }

    public static boolean isBeamApp() {
        return false;
    }

    public static boolean useFileSharingApi() {
        return false;
    }

    public static boolean isSdkMode() {
        return false;
    }

    public static boolean isSmsMode() {
        return false;
    }

    public static boolean isInternetEnabled() {
        return false;
    }

    public static boolean isActive() {
        return false;
    }

    public static boolean isAmazonStore() {
        return false;
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean hasBackgroundImage() {
        return false;
    }

    public static boolean shouldShowPermissionInfo() {
        return true;
    }
}
