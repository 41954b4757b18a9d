package app.transfer;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;

import app.sync.AppModeHelper;

/**
 * Static fields initialize in declaration order. Class loading calls
 * AppModeHelper.useFileSharingApi() and App.getContext(), and an exception there fails
 * initialization of the whole class.
 */
public class SmartioConfig
{
    /**
     * Derived URLs are computed once at class load, so reassigning hostUrl, apiBaseUrl or a folder
     * later does not update them. Derived fields must stay below the fields they read.
     */
    public static String hostUrl = " https://app.service.example/";
    public static String apiBaseUrl = hostUrl + "main/api/";
    public static String apiFolderT = "T/";
    public static String apiFolderR = "R/";
    public static String fileSharingApiUrl = hostUrl + "file-sharing/api/";
    public static String authUrl = apiBaseUrl + apiFolderT + "auth.php";
    public static String transferEstimationUrl = apiBaseUrl + apiFolderT + "transfer_estimation.php";
    public static String authAutoUrl = apiBaseUrl + apiFolderT + "auth_auto.php";
    public static final String permissionAdsUrl = apiBaseUrl + apiFolderT + "permission_ads.php";
    public static String inappUsersUrl = apiBaseUrl + apiFolderT + "inapp_users.php";
    public static String productIdUrl = apiBaseUrl + apiFolderT + "getProductId.php";
    public static String errorLogsUrl = apiBaseUrl + apiFolderT + "app_error_logs.php";
    public static String logEventUrl = apiBaseUrl + apiFolderT + "log_event.php";
    public static String packageName = "com.aomata.smartio";
    /**
     * packageName followed by ".settings".
     */
    public static String settingsPackageName = packageName + ".settings";
    /**
     * 6 * 1024 * 1024 = 6291456 bytes.
     */
    public static int bufferSize = 6291456;
    /**
     * 10000 ms is 10 seconds.
     */
    public static int timeoutMillis = 10000;
    public static int retryLimit = 10;

    public static String getOneTimeTransferPackage()
    {
        return PackageNames.getOneTimeTransferPackageName();
    }

    public static String getIapPackageName()
    {
        if (AppUtils.isQnx())
        {
            return "onetimetransfer";
        }
        else
        {
            return "com.smartio.iap.onetimetransfer";
        }
    }

    public static boolean isTestMode()
    {
        return false;
    }

    /**
     * Key values mix cases, e.g. "PausedViaDisconnection" next to "isPaused". Copy them exactly.
     */
    public static String deviceUdidKey = "deviceUDID";
    public static String dtArrayKey = "DTArray";
    public static String isPausedKey = "isPaused";
    public static String pausedAsTargetKey = "pausedAsTarget";
    public static String pausedDeviceIdKey = "pausedDeviceID";
    public static String pausedViaDisconnectionKey = "PausedViaDisconnection";
    public static String lastAssetBytesSentKey = "lastAssetBytesSent";
    public static String lastAssetFileNameKey = "lastAssetFileName";
    public static String lastAssetFilePathKey = "lastAssetFilePath";
    public static String pausedAssetFileNameKey = "pausedAssetFileName";
    public static String pausedAssetFilePathKey = "pausedAssetFilePath";
    public static String pausedAssetBytesSentKey = "pausedAssetBytesSent";
    public static String smsAppRestoreNeededKey = "SMSAppRestoreNeeded";
    public static String smsDefaultAppPackageKey = "SMSDefaultAppPackage";
    /**
     * Always the T folder, whatever the mode.
     */
    public static String userTransferUrl = apiBaseUrl + apiFolderT + "user_transfer_new.php";
    public static String transferDetailsUrl = apiBaseUrl + apiFolderT + "transfer_details.php";
    public static String authRefundUrl = apiBaseUrl + apiFolderT + "auth_refund.php";
    /**
     * These use the R folder under apiBaseUrl.
     */
    public static final String pushVerificationUrl = apiBaseUrl + apiFolderR + "push_notification_verification.php";
    public static final String pushConfirmationUrl = apiBaseUrl + apiFolderR + "push_notification_confirmation.php";
    public static final String registerPushUrl = apiBaseUrl + apiFolderR + "register_push_notification.php";
    public static final String pushHistoryUrl = apiBaseUrl + apiFolderR + "push_notification_history.php";
    public static final String transferConfirmationUrl = apiBaseUrl + apiFolderR + "transfer_Confirmation.php";
    /**
     * The mode check runs once at class load. A later mode change does not alter this or the other
     * final URLs built the same way.
     */
    public static final String connectionActivationUrl = (AppModeHelper.useFileSharingApi() ? fileSharingApiUrl : apiBaseUrl + apiFolderT) + "connection_activation_code.php";
    public static final String channelUrl = apiBaseUrl + apiFolderT + "channel.php";
    public static final String connectUrl = apiBaseUrl + apiFolderT + "connect.php";
    public static final String receiveUrl = (AppModeHelper.useFileSharingApi() ? fileSharingApiUrl : apiBaseUrl + apiFolderT) + "receive.php";
    public static final String connectPollingUrl = (AppModeHelper.useFileSharingApi() ? fileSharingApiUrl : apiBaseUrl + apiFolderT) + "connect_polling.php";
    public static final String approvalPollingUrl = (AppModeHelper.useFileSharingApi() ? fileSharingApiUrl : apiBaseUrl + apiFolderT) + "approval_polling.php";
    public static final String transferUrl = (AppModeHelper.useFileSharingApi() ? fileSharingApiUrl : apiBaseUrl + apiFolderT) + "transfer.php";
    public static final String disconnectUrl = (AppModeHelper.useFileSharingApi() ? fileSharingApiUrl : apiBaseUrl + apiFolderT) + "disconnect.php";
    public static final String transferFileUploadUrl = (AppModeHelper.useFileSharingApi() ? fileSharingApiUrl : apiBaseUrl + apiFolderT) + "transfer_fileupload.php";
    public static final String transferFileDeleteUrl = (AppModeHelper.useFileSharingApi() ? fileSharingApiUrl : apiBaseUrl + apiFolderT) + "transfer_filedelete.php";
    /**
     * Non-final, so any assignment changes the value for every reader.
     */
    public static int port5563 = 5563;
    public static int port5564 = 5564;
    public static int port5565 = 5565;
    public static int port5566 = 5566;

    static
    {
        // The built value is not kept.
        new StringBuilder().append(AppModeHelper.useFileSharingApi() ? fileSharingApiUrl : apiBaseUrl + apiFolderT).append("directory-scanning.php");
    }

    public static int port5552 = 5552;
    public static int port5553 = 5553;
    public static int port5554 = 5554;
    /**
     * Byte range is -128 to 127. commandMinus14 shares -14 with error14 and command32 shares 32
     * with code32, so comparing values cannot tell those pairs apart.
     */
    public static byte command48 = 48;
    public static byte command49 = 49;
    public static byte command50 = 50;
    public static byte command51 = 51;
    public static byte command52 = 52;
    public static byte command53 = 53;
    public static byte command54 = 54;
    public static byte command55 = 55;
    public static byte command56 = 56;
    public static byte command57 = 57;
    public static byte command58 = 58;
    public static byte command59 = 59;
    public static byte command60 = 60;
    public static byte command61 = 61;
    public static byte command62 = 62;
    public static byte command63 = 63;
    public static byte command64 = 64;
    public static byte command65 = 65;
    public static byte command66 = 66;
    public static byte command67 = 67;
    public static byte command68 = 68;
    public static byte command69 = 69;
    public static byte command70 = 70;
    public static byte command71 = 71;
    public static byte command72 = 72;
    public static byte command73 = 73;
    public static byte command74 = 74;
    public static byte command75 = 75;
    public static byte command76 = 76;
    public static byte command77 = 77;
    public static byte command78 = 78;
    public static byte command79 = 79;
    public static byte command80 = 80;
    public static byte command82 = 82;
    public static byte command83 = 83;
    public static byte command84 = 84;
    public static byte command85 = 85;
    public static byte command86 = 86;
    public static byte command87 = 87;
    public static byte command88 = 88;
    public static byte command89 = 89;
    public static byte command90 = 90;
    public static byte command91 = 91;
    public static byte command92 = 92;
    public static byte command93 = 93;
    public static byte command94 = 94;
    public static byte commandMinus14 = -14;
    public static byte command32 = 32;
    public static byte command95 = 95;
    public static byte command96 = 96;
    public static byte command97 = 97;
    public static byte command98 = 98;
    public static byte command99 = 99;
    public static byte command100 = 100;
    public static byte command101 = 101;
    public static byte command102 = 102;
    public static byte command103 = 103;
    public static byte command104 = 104;
    public static byte command105 = 105;
    public static byte command106 = 106;
    public static byte command107 = 107;
    public static byte command108 = 108;
    public static byte command109 = 109;
    public static byte command110 = 110;
    public static byte command111 = 111;
    public static byte command112 = 112;
    public static byte command113 = 113;
    public static byte command114 = 114;
    public static byte command115 = 115;
    public static byte command116 = 116;
    public static byte command117 = 117;
    public static byte command118 = 118;
    public static byte command119 = 119;
    public static byte command120 = 120;
    public static byte command121 = 121;
    public static byte command122 = 122;
    public static byte command123 = 123;
    public static byte command124 = 124;
    public static byte command125 = 125;
    public static byte command126 = 126;
    public static byte code32 = 32;
    public static byte code33 = 33;
    public static byte code34 = 34;
    public static byte code35 = 35;
    public static byte code36 = 36;
    public static byte code37 = 37;
    public static byte code40 = 40;
    public static byte code41 = 41;
    public static byte code42 = 42;
    public static byte code43 = 43;
    public static byte code44 = 44;
    public static byte code45 = 45;
    public static byte code46 = 46;
    public static byte code1 = 1;
    public static byte code2 = 2;
    public static byte code3 = 3;
    public static byte code4 = 4;
    public static byte code5 = 5;
    public static byte code8 = 8;
    public static byte code9 = 9;
    public static byte code10 = 10;
    public static byte code11 = 11;
    public static byte code12 = 12;
    public static byte code14 = 14;
    public static byte code15 = 15;
    public static byte code16 = 16;
    public static byte code17 = 17;
    public static byte code18 = 18;
    public static byte code19 = 19;
    public static byte code20 = 20;
    public static byte code21 = 21;
    public static byte code22 = 22;
    public static byte code23 = 23;
    public static byte code24 = 24;
    public static byte code25 = 25;
    public static byte code26 = 26;
    /**
     * Negative byte codes from -1 to -18.
     */
    public static byte error1 = -1;
    public static byte error2 = -2;
    public static byte error3 = -3;
    public static byte error4 = -4;
    public static byte error5 = -5;
    public static byte error11 = -11;
    public static byte error12 = -12;
    public static byte error14 = -14;
    /**
     * Plain ints from 1 to 9, unlike the byte fields.
     */
    public static int option1 = 1;
    public static int option2 = 2;
    public static int option3 = 3;
    public static int option4 = 4;
    public static int option5 = 5;
    public static int option6 = 6;
    public static int option7 = 7;
    public static int option8 = 8;
    public static int option9 = 9;
    public static String platformWp8 = "wp8";
    public static String platformWp81 = "wp8.1";
    public static byte error6 = -6;
    public static byte error7 = -7;
    public static byte error8 = -8;
    public static byte error9 = -9;
    public static String timeCalculationMapKey = "HashMapTimeCalculation";
    public static String capabilityResumeListKey = "CapabilityResumeList";
    public static String selectedExtensionsKey = "selectedExtensions";
    public static String timeCalculationObjectKey = "TimeCalculationObject";
    public static byte error10 = -10;
    public static byte error15 = -15;
    public static byte error16 = -16;
    public static byte error17 = -17;
    public static byte error18 = -18;
    /**
     * Built from hostUrl, so it lies outside the main/api path.
     */
    public static String appVersionHandlingUrl = hostUrl + "AppHandling/app_version_handling_custom.php";

    static
    {
        // The built value is not kept.
        new StringBuilder().append(App.getContext().getPackageName()).append(".gcm.Message");
    }
}
