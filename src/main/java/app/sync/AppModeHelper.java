package app.sync;

import android.os.Build;

/**
 * Which flavour of the app this build is. This is the Smart Transfer app: phone-to-phone transfer over Wi-Fi,
 * hotspot or the relay server, not the Beam file-sharing app and not the SDK.
 */
public class AppModeHelper {

    public static boolean isSmartTransfer() {
        return true;
    }

    public static boolean isBeamApp() {
        return false;
    }

    /** The Beam app talks to the file-sharing API; the others to main/api/T/. */
    public static boolean useFileSharingApi() {
        return isBeamApp();
    }

    public static boolean isSdkMode() {
        return false;
    }

    /** The SDK's app mode, in which the host app owns the relay session. */
    public static boolean isActive() {
        return isSdkMode();
    }

    public static boolean isSmsMode() {
        return false;
    }

    /** Off: with it on, the type-selection screen saves a demo purchase session, which would pass the purchase check. */
    public static boolean isInternetEnabled() {
        return false;
    }

    public static boolean shouldShowPermissionInfo() {
        return true;
    }

    public static boolean hasBackgroundImage() {
        return false;
    }

    public static boolean isAmazonStore() {
        return false;
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
