/*
 * Central constants for the transfer feature: server URLs derived from hostUrl, preference key
 * names, socket ports, sizes and limits, and the byte values that tag each packet type. Everything
 * is computed once, in declaration order, when the class first loads. Each URL concatenates fields
 * declared above it, and the alias fields near the end copy the plain values they name. Because
 * these are copies, a later assignment to hostUrl or to a base constant changes nothing derived
 * from it, whereas ServerUrls rereads hostUrl on every call. Loading the class also calls
 * AppModeHelper.useFileSharingApi() and App.getContext().
 */
package app.transfer;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;

import app.sync.AppModeHelper;

public class SmartioConfig
{
    /**
     * The server host is a setting: the Java system property phone.server when set, else this URL
     * (always ending in one "/", as the paths below are appended to it).
     */
    public static String hostUrl = System.getProperty("phone.server", "https://app.service.example/").replaceAll("/+$", "") + "/";
    /**
     * Fixed when the class loads. Each T/ or R/ endpoint below is hostUrl + "main/api/" + folder +
     * script; for example, authUrl ends in "main/api/T/auth.php". None of them follows a later
     * change to hostUrl or apiBaseUrl.
     */
    public static String apiBaseUrl = hostUrl + "main/api/";
    /**
     * T/ holds most transfer and account scripts. R/ is used only by the five push and
     * transfer-confirmation URLs further down.
     */
    public static String apiFolderT = "T/";
    public static String apiFolderR = "R/";
    /**
     * Alternative base that the mode-dependent endpoints pick instead of main/api/T/ when
     * AppModeHelper.useFileSharingApi() is true.
     */
    public static String fileSharingApiUrl = hostUrl + "file-sharing/api/";
    /**
     * authUrl and most of the other T/ URLs are not final, so code elsewhere can point one of them
     * at another host without touching the rest.
     */
    public static String authUrl = apiBaseUrl + apiFolderT + "auth.php";
    public static String transferEstimationUrl = apiBaseUrl + apiFolderT + "transfer_estimation.php";
    public static String authAutoUrl = apiBaseUrl + apiFolderT + "auth_auto.php";
    /**
     * final, unlike its neighbours: other code can reassign authUrl or logEventUrl, but not this
     * one.
     */
    public static final String permissionAdsUrl = apiBaseUrl + apiFolderT + "permission_ads.php";
    public static String inappUsersUrl = apiBaseUrl + apiFolderT + "inapp_users.php";
    public static String productIdUrl = apiBaseUrl + apiFolderT + "getProductId.php";
    public static String errorLogsUrl = apiBaseUrl + apiFolderT + "app_error_logs.php";
    public static String logEventUrl = apiBaseUrl + apiFolderT + "log_event.php";
    /**
     * settingsPackageName appends ".settings" to this value once, at load; reassigning packageName
     * later leaves it unchanged.
     */
    public static String packageName = "com.aomata.smartio";
    public static String settingsPackageName = packageName + ".settings";
    /**
     * PACKET_SIZE copies this value at load, so reassigning bufferSize afterwards does not change
     * PACKET_SIZE.
     */
    public static int bufferSize = 6291456;
    /**
     * Plain mutable statics shared across the process: an assignment anywhere changes
     * timeoutMillis or retryLimit for every later reader.
     */
    public static int timeoutMillis = 10000;
    public static int retryLimit = 10;

    /**
     * Delegates, so SmartioConfig and PackageNames always return the same string.
     */
    public static String getOneTimeTransferPackage()
    {
        return PackageNames.getOneTimeTransferPackageName();
    }

    /**
     * Returns the short name when AppUtils.isQnx() reports true and the dotted form otherwise;
     * never null.
     */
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
     * Key strings whose spelling and case differ from the field names, e.g. "DTArray" and
     * "PausedViaDisconnection"; only the string values matter for a lookup.
     */
    public static String deviceUdidKey = "deviceUDID";
    public static String dtArrayKey = "DTArray";
    /**
     * Eight keys from isPausedKey to pausedAssetBytesSentKey get KEY_ aliases at the end of the
     * class; lastAssetFileNameKey and pausedAssetFileNameKey do not.
     */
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
     * Three more main/api/T/ endpoints; refundUrl at the end copies authRefundUrl.
     */
    public static String userTransferUrl = apiBaseUrl + apiFolderT + "user_transfer_new.php";
    public static String transferDetailsUrl = apiBaseUrl + apiFolderT + "transfer_details.php";
    public static String authRefundUrl = apiBaseUrl + apiFolderT + "auth_refund.php";
    /**
     * All five R/ URLs are final, so they can't be reassigned after load.
     */
    public static final String pushVerificationUrl = apiBaseUrl + apiFolderR + "push_notification_verification.php";
    public static final String pushConfirmationUrl = apiBaseUrl + apiFolderR + "push_notification_confirmation.php";
    public static final String registerPushUrl = apiBaseUrl + apiFolderR + "register_push_notification.php";
    public static final String pushHistoryUrl = apiBaseUrl + apiFolderR + "push_notification_history.php";
    public static final String transferConfirmationUrl = apiBaseUrl + apiFolderR + "transfer_Confirmation.php";
    /**
     * The eight final fields from here to transferFileDeleteUrl each call
     * AppModeHelper.useFileSharingApi() once, at load. true puts the script under
     * "file-sharing/api/" and false under "main/api/T/". A mode change after SmartioConfig has
     * loaded never reaches them. If AppModeHelper reads SmartioConfig in turn during that call, it
     * sees fields declared below this point still null or 0.
     */
    public static final String connectionActivationUrl = (AppModeHelper.useFileSharingApi() ? fileSharingApiUrl : apiBaseUrl + apiFolderT) + "connection_activation_code.php";
    /**
     * channelUrl and connectUrl always use main/api/T/, whatever the mode.
     */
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
     * In this class, only port5563 and port5552 to port5554 feed the named port fields at the end.
     */
    public static int port5563 = 5563;
    public static int port5564 = 5564;
    public static int port5565 = 5565;
    public static int port5566 = 5566;

    /**
     * Evaluates AppModeHelper.useFileSharingApi() once more during class loading.
     */
    static
    {
        // The built value is not kept.
        new StringBuilder().append(AppModeHelper.useFileSharingApi() ? fileSharingApiUrl : apiBaseUrl + apiFolderT).append("directory-scanning.php");
    }

    public static int port5552 = 5552;
    public static int port5553 = 5553;
    public static int port5554 = 5554;
    /**
     * Raw values named after their numbers. The packet-type fields below copy them at load, so
     * reassigning, say, command48 later leaves PCK_PACKED unchanged.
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
    /**
     * The sequence steps from 80 to 82; PCK_CAPABILITY_CANCEL uses command82.
     */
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
    /**
     * Negative despite the command prefix, and equal to error14; PCK_SMS_DATA takes this one.
     */
    public static byte commandMinus14 = -14;
    /**
     * Equal to code32; PCK_SMS_END takes this one, and code32 backs no packet type.
     */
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
    /**
     * After command126, the packet types continue with code33 and upward.
     */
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
    /**
     * From code1 onward, these back the packet types starting at PCK_AUDIO_BEGIN and running
     * through the file, settings and memo groups.
     */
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
     * Negative values; as packet types they start at error1 and end at error18, and error14 backs
     * none.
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
     * Small ints copied into PROTOCOL_VERSION and the relay request ids near the end of the class.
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
    /**
     * WINDOWS_PHONE_OS at the end copies platformWp8, not platformWp81.
     */
    public static String platformWp8 = "wp8";
    public static String platformWp81 = "wp8.1";
    /**
     * Declared apart from error1 to error5, but used in the same packet-type block, after error11
     * and error12.
     */
    public static byte error6 = -6;
    public static byte error7 = -7;
    public static byte error8 = -8;
    public static byte error9 = -9;
    /**
     * KEY_TIME_INFOS, KEY_STOPWATCH and KEY_SENT_IDS copy three of these; selectedExtensionsKey
     * has no alias.
     */
    public static String timeCalculationMapKey = "HashMapTimeCalculation";
    public static String capabilityResumeListKey = "CapabilityResumeList";
    public static String selectedExtensionsKey = "selectedExtensions";
    public static String timeCalculationObjectKey = "TimeCalculationObject";
    /**
     * error10 backs only pckFreeSpace; error15 to error18 back the last four packet-type lines.
     */
    public static byte error10 = -10;
    public static byte error15 = -15;
    public static byte error16 = -16;
    public static byte error17 = -17;
    public static byte error18 = -18;
    /**
     * Built from hostUrl directly rather than from apiBaseUrl, so it lies outside main/api/.
     */
    public static String appVersionHandlingUrl = hostUrl + "AppHandling/app_version_handling_custom.php";

    /**
     * Calls App.getContext().getPackageName() during class loading. If that throws, initialization
     * fails and SmartioConfig stays unusable for the rest of the process.
     */
    static
    {
        // The built value is not kept.
        new StringBuilder().append(App.getContext().getPackageName()).append(".gcm.Message");
    }

    /**
     * Packet types. The sender (SenderSession) names them PCK_*, the receiver (TransferManager)
     * pck*, and Message2/DiscoveryAgent byteConst*; each meaning takes one of the values above so
     * both ends agree. 101 (save done) and -19 (in-app status) are written as literals in the code
     * and stay free. A value is shared only by types that travel in opposite directions and that
     * the other end never reads, or never sends, because there are more names than values.
     * The remaining byteConst names are read only by Message2's encryption lists.
     */
    public static byte PCK_PACKED = command48, pckBundle = command48, byteConstn0 = command48;
    /**
     * Each line binds one byte to the name every side uses for it; for example, pckDiscovery and
     * byteConstS both equal command49. These two discovery lines carry no PCK_ name, so the sender
     * has no name for them.
     */
    public static byte pckDiscovery = command49, byteConstS = command49;
    public static byte pckDiscoveryStop = command50, byteConstt0 = command50;
    public static byte PCK_ACCEPT = command51, pckAccept = command51, byteConstA0 = command51;
    public static byte PCK_REJECT = command52, pckReject = command52, byteConstA1 = command52;
    public static byte PCK_DISCONNECT = command53, pckDisconnect = command53, byteConstB0 = command53;
    public static byte PCK_DEVICE_NAME = command54, pckDeviceName = command54, byteConstB1 = command54;
    public static byte PCK_CAPABILITIES = command55, pckCapabilities = command55, byteConstC0 = command55;
    /**
     * Names on one line can describe quite different things, as PCK_SUPPORTS_SKIP and
     * pckCanSendFiles do. Only the byte travels, so changing a line's source value changes it for
     * every name on that line.
     */
    public static byte PCK_SUPPORTS_SKIP = command56, pckCanSendFiles = command56, byteConstC1 = command56;
    public static byte PCK_SUPPORTS_PAUSE = command57, pckTechnologiesEnabled = command57, byteConstD0 = command57;
    public static byte PCK_DEVICE_ID = command58, pckAndroidId = command58, byteConstD1 = command58;
    public static byte PCK_TARGET_INFO = command59, pckMobileDetails = command59, byteConstE0 = command59;
    public static byte PCK_RECEIVER_INFO = command60, pckUserAgent = command60, byteConstE1 = command60;
    public static byte PCK_TOKEN = command61, pckNetworkOperator = command61, byteConstF0 = command61;
    public static byte PCK_PROTOCOL_VERSION = command62, pckContactsFormat = command62, byteConstF1 = command62;
    public static byte PCK_TRIAL_MODE = command63, pckTrialExpired = command63, byteConstG0 = command63;
    public static byte PCK_ESTIMATION_TIME_RESPONSE = command64, pckLocation = command64, byteConstG1 = command64;
    public static byte PCK_CAPABILITY_TIME_LEFT = command65, pckTimeLeft = command65, byteConstH0 = command65;
    public static byte PCK_ESTIMATED_TIME = command66, pckEstimatedTime = command66, byteConstH1 = command66;
    public static byte PCK_REMOTE_ACCEPTED = command67, pckStorageFlag = command67, byteConstI0 = command67;
    public static byte PCK_TRANSFER_DURATION = command68, pckByteCount = command68, byteConstI1 = command68;
    public static byte PCK_ELAPSED_TIME = command69, pckTotalTime = command69, byteConstJ0 = command69;
    public static byte PCK_END_TRANSFER = command70, pckReady = command70, byteConstJ1 = command70;
    public static byte PCK_REQUEST_FOR_WAIT = command71, pckRequestForWait = command71, byteConstK0 = command71;
    public static byte PCK_PERMISSION_SAVE = command72, pckFileList = command72, byteConstK1 = command72;
    public static byte PCK_SENT_IDS = command73, pckKdtStatus = command73, byteConstL1 = command73;
    public static byte PCK_PAUSE_STATE = command74, pckStillPaused = command74, byteConstM1 = command74;
    public static byte PCK_PAUSE = command75, pckPause = command75, byteConstN0 = command75;
    public static byte PCK_SELECTED_CAPABILITIES = command76, pckValues = command76, byteConstN1 = command76;
    public static byte PCK_START = command77, pckMessage = command77, byteConstO0 = command77;
    /**
     * transferModeCommand and handshakeCommand stand where the other lines have a PCK_ name.
     */
    public static byte transferModeCommand = command78, pckSameApp = command78, byteConstO1 = command78;
    public static byte handshakeCommand = command79, pckPeerInfo = command79, byteConstP0 = command79;
    /**
     * The only line with four names: receiverMarker also equals 80.
     */
    public static byte PCK_HEARTBEAT = command80, pckPing = command80, receiverMarker = command80, byteConstP1 = command80;
    public static byte PCK_CAPABILITY_CANCEL = command82, pckCapabilityStopped = command82, byteConstQ0 = command82;
    public static byte PCK_RESUME = command83, pckResume = command83, byteConstQ1 = command83;
    public static byte PCK_RESUME_OFFSET = command84, pckProgress = command84, byteConstR0 = command84;
    public static byte PCK_CAPABILITY_FOR_WAIT = command85, pckContinue = command85, byteConstR1 = command85;
    public static byte PCK_CONTACTS_COUNT = command86, pckContactsSize = command86, byteConstS0 = command86;
    public static byte PCK_CONTACT_BEGIN = command87, pckStartContact = command87, byteConstS1 = command87;
    public static byte PCK_CONTACT_DATA = command88, pckContactData = command88, byteConstT = command88;
    public static byte PCK_CONTACT_JSON_END = command89, pckContactPause = command89, byteConstT0 = command89;
    public static byte PCK_CONTACT_PHOTO_BEGIN = command90, pckContactFinish = command90, byteConstT1 = command90;
    public static byte PCK_CONTACT_END = command91, pckEndContact = command91, byteConstU = command91;
    public static byte PCK_CONTACTS_END = command92, pckEndContacts = command92, byteConstU0 = command92;
    public static byte PCK_SMS_COUNT = command93, pckSmsSize = command93, byteConstU1 = command93;
    public static byte PCK_SMS_BEGIN = command94, pckStartSmsInFile = command94, byteConstV = command94;
    /**
     * The ascending run breaks here: SMS data uses the negative commandMinus14 and SMS end uses
     * command32, after which the sequence resumes at command95.
     */
    public static byte PCK_SMS_DATA = commandMinus14, pckSmsInFileData = commandMinus14, byteConstV0 = commandMinus14;
    public static byte PCK_SMS_END = command32, pckEndSmsInFile = command32, byteConstV1 = command32;
    public static byte PCK_SMS_DONE = command95, pckEndOfSms = command95, byteConstW = command95;
    public static byte PCK_MMS_COUNT = command96, pckMmsSize = command96, byteConstW0 = command96;
    public static byte PCK_MMS_BEGIN = command97, pckStartMmsInStream = command97, byteConstW1 = command97;
    public static byte PCK_MMS_DATA = command98, pckMmsInStreamData = command98, byteConstX = command98;
    public static byte PCK_MMS_JSON_END = command99, pckEndHalfMmsInStream = command99, byteConstX0 = command99;
    public static byte PCK_MMS_PART_BEGIN = command100, pckStopMmsInStream = command100, byteConstX1 = command100;
    public static byte PCK_MMS_END = command102, pckEndMmsInStream = command102, byteConstY = command102;
    public static byte PCK_MMS_DONE = command103, pckEndOfMms = command103, byteConstY0 = command103;
    public static byte PCK_CALL_LOGS_COUNT = command104, pckCallLogsSize = command104, byteConstY1 = command104;
    public static byte PCK_CALL_LOG_BEGIN = command105, pckStartCallLogsInStream = command105, byteConstZ = command105;
    public static byte PCK_CALL_LOG_DATA = command106, pckCallLogsData = command106, byteConstZ0 = command106;
    public static byte PCK_CALL_LOG_END = command107, pckEndCallLogsInStream = command107, byteConstZ1 = command107;
    public static byte PCK_CALL_LOGS_END = command108, pckEndOfCallLogs = command108, byteConsta0 = command108;
    public static byte PCK_BOOKMARKS_COUNT = command109, pckBookmarksSize = command109, byteConsta1 = command109;
    public static byte PCK_BOOKMARK_BEGIN = command110, pckStartBookmark = command110, byteConsta2 = command110;
    public static byte PCK_BOOKMARK_DATA = command111, pckBookmarksData = command111, byteConstb0 = command111;
    public static byte PCK_BOOKMARK_END = command112, pckEndBookmark = command112, byteConstb1 = command112;
    public static byte PCK_BOOKMARKS_END = command113, pckEndOfBookmarks = command113, byteConstb2 = command113;
    public static byte PCK_EVENTS_COUNT = command114, pckCalendarsSize = command114, byteConstc0 = command114;
    public static byte PCK_EVENT_BEGIN = command115, pckStartCalendarsInFile = command115, byteConstc1 = command115;
    public static byte PCK_EVENT_DATA = command116, pckCalendarsData = command116, byteConstc2 = command116;
    public static byte PCK_EVENT_END = command117, pckEndCalendarsInFile = command117, byteConstd1 = command117;
    public static byte PCK_EVENTS_END = command118, pckEndOfCalendars = command118, byteConstd2 = command118;
    public static byte PCK_APPS_COUNT = command119, pckExtraProgress = command119, byteConste0 = command119;
    public static byte PCK_APP_BEGIN = command120, pckStartApp = command120, byteConste1 = command120;
    public static byte PCK_APP_DATA = command121, pckAppData = command121, byteConste2 = command121;
    public static byte PCK_APP_END = command122, pckEndApp = command122, byteConstf0 = command122;
    public static byte PCK_APPS_END = command123, pckProgressDone = command123, byteConstf1 = command123;
    public static byte PCK_PHOTOS_COUNT = command124, pckStartPictures = command124, byteConstf2 = command124;
    public static byte PCK_PHOTO_BEGIN = command125, pckStartPictureImage = command125, byteConstg0 = command125;
    public static byte PCK_PHOTO_DATA = command126, pckPictureData = command126, byteConstg1 = command126;
    /**
     * Past command126, the values run from code33 to code46, restart at code1 for PCK_AUDIO_BEGIN,
     * and turn negative at error1.
     */
    public static byte PCK_PHOTO_END = code33, pckEndPictureImage = code33, byteConstg2 = code33;
    public static byte PCK_PHOTO_FILE_END = code34, pckPictureCancel = code34, byteConsth0 = code34;
    public static byte PCK_PHOTO_PATH = code35, pckEndPictureInStream = code35, byteConsth1 = code35;
    public static byte PCK_PHOTOS_END = code36, pckEndPictures = code36, byteConsth2 = code36;
    public static byte PCK_VIDEOS_COUNT = code37, pckStartVideos = code37, byteConsti0 = code37;
    public static byte PCK_VIDEO_BEGIN = code40, pckStartVideoImage = code40, byteConsti1 = code40;
    public static byte PCK_VIDEO_DATA = code41, pckVideoData = code41, byteConsti2 = code41;
    public static byte PCK_VIDEO_END = code42, pckEndVideoImage = code42, byteConstj0 = code42;
    public static byte PCK_VIDEO_FILE_END = code43, pckVideoCancel = code43, byteConstj1 = code43;
    public static byte PCK_VIDEO_PATH = code44, pckEndVideoInStream = code44, byteConstj2 = code44;
    public static byte PCK_VIDEOS_END = code45, pckEndVideos = code45, byteConstk0 = code45;
    public static byte PCK_AUDIO_COUNT = code46, pckStartMusic = code46, byteConstk1 = code46;
    public static byte PCK_AUDIO_BEGIN = code1, pckStartMusicImage = code1, byteConstl0 = code1;
    public static byte PCK_AUDIO_DATA = code2, pckMusicData = code2, byteConstl1 = code2;
    public static byte PCK_AUDIO_END = code3, pckEndMusicImage = code3, byteConstm0 = code3;
    public static byte PCK_AUDIO_FILE_END = code4, pckMusicCancel = code4, byteConstm1 = code4;
    public static byte PCK_AUDIO_PATH = code5, pckEndMusicInStream = code5, byteConstn1 = code5;
    public static byte PCK_AUDIO_DONE = code8, pckEndMusic = code8, byteConsto0 = code8;
    public static byte PCK_FILES_SIZE = code9, pckStartFiles = code9, byteConsto1 = code9;
    public static byte PCK_FILE_BEGIN = code10, pckStartFilesData = code10, byteConstp0 = code10;
    public static byte PCK_FILE_DATA = code11, pckFilesData = code11, byteConstp1 = code11;
    public static byte PCK_FILE_END = code12, pckEndFilesData = code12, byteConstq0 = code12;
    public static byte PCK_FILES_END = code14, pckEndFiles = code14, byteConstq1 = code14;
    public static byte PCK_SETTINGS_COUNT = code15, pckSettingsSize = code15, byteConstr0 = code15;
    public static byte PCK_SETTING_BEGIN = code16, pckStartSettingsFile = code16, byteConstr1 = code16;
    public static byte PCK_SETTING_DATA = code17, pckSettingsData = code17, byteConsts0 = code17;
    public static byte PCK_SETTING_END = code18, pckEndSettingsFile = code18, byteConsts1 = code18;
    public static byte PCK_SETTINGS_END = code19, pckEndOfSettings = code19, byteConstt1 = code19;
    public static byte PCK_MEMOS_SIZE = code20, pckStartDocuments = code20, byteConstu0 = code20;
    public static byte PCK_MEMO_BEGIN = code21, pckStartDocumentFile = code21, byteConstu1 = code21;
    public static byte PCK_MEMO_DATA = code22, pckDocumentData = code22, byteConstv0 = code22;
    public static byte PCK_MEMO_END = code23, pckEndDocumentFile = code23, byteConstv1 = code23;
    public static byte PCK_MEMOS_END = code24, pckEndDocuments = code24, byteConstw1 = code24;
    public static byte PCK_WHATSAPP_SIZE = code25, pckStartEbooks = code25, byteConstx0 = code25;
    public static byte PCK_WHATSAPP_FILE_BEGIN = code26, pckStartEbookFile = code26, byteConstx1 = code26;
    public static byte PCK_WHATSAPP_DATA = error1, pckEbookData = error1, byteConsty0 = error1;
    public static byte PCK_WHATSAPP_FILE_END = error2, pckEndEbookFile = error2, byteConsty1 = error2;
    public static byte PCK_WHATSAPP_END = error3, pckEndEbooks = error3, byteConstz0 = error3;
    /**
     * From here on there is no byteConst alias; only the PCK_ and pck names, where present, cover
     * these values.
     */
    public static byte PCK_LINE_SIZE = error4, pckStartAudio = error4;
    public static byte PCK_LINE_FILE_BEGIN = error5, pckStartAudioFile = error5;
    public static byte PCK_LINE_DATA = error11, pckAudioData = error11;
    public static byte PCK_LINE_FILE_END = error12, pckEndAudioFile = error12;
    public static byte PCK_LINE_END = error6, pckEndAudio = error6;
    /**
     * PCK_BACKGROUND_REQUEST is the only name for error7, and pckFreeSpace is the only name for
     * error10; neither value has a name on the other side.
     */
    public static byte PCK_BACKGROUND_REQUEST = error7;
    public static byte PCK_BACKGROUND_AVAILABLE = error8, pckSmsAccessPermitted = error8;
    public static byte PCK_BACKGROUND_RUNNING = error9, pckPermissionLogsRequired = error9;
    public static byte pckFreeSpace = error10;
    /**
     * The last four lines pair a sender name with a differently named receiver field for error15
     * to error18.
     */
    public static byte PCK_FILE_PATH = error15, pckKdtArray = error15;
    public static byte PCK_REMOTE_STATUS = error16, pckWaitingSmsPermission = error16;
    public static byte PCK_BACKGROUND_RESULT = error17, pckFreeTestNotify = error17;
    public static byte PCK_REMAINING_TIME = error18, pckPictureCanceled = error18;

    /** Ports: TCP server (connect), UDP discovery, UDP discovery reply, UDP beacon source. */
    public static int serverPort = port5552;
    /**
     * CONNECT_CODE copies the TCP port value 5552 and requestCodeL the discovery port 5553; both
     * are int copies, not links to those fields.
     */
    public static int CONNECT_CODE = serverPort;
    public static int discoveryPort = port5553;
    public static int requestCodeL = discoveryPort;
    /**
     * discoveryReplyPort takes 5554 and beaconPort 5563; reassigning port5563 later leaves
     * beaconPort as it was.
     */
    public static int discoveryReplyPort = port5554;
    public static int beaconPort = port5563;
    /** Largest message (type byte + payload) the sender packs: one socket buffer. */
    public static int PACKET_SIZE = bufferSize;
    /**
     * PROTOCOL_VERSION is 2, via option2; protocolVersion copies it at load, so reassigning one
     * leaves the other unchanged.
     */
    public static int PROTOCOL_VERSION = option2;
    public static int protocolVersion = PROTOCOL_VERSION;
    /** Relay request ids. */
    public static int registerRequestId = option1;
    /**
     * Together with registerRequestId, these are ids 1 to 7 for register, retry, connect, list,
     * create session, session status and session check.
     */
    public static int retryRequestId = option2;
    public static int connectRequestId = option3;
    public static int listRequestId = option4;
    public static int REQUEST_CREATE_SESSION = option5;
    public static int REQUEST_SESSION_STATUS = option6;
    public static int REQUEST_SESSION_CHECK = option7;
    public static int deviceNameRequestCode = registerRequestId; // the device list's answer to registering carries the name
    public static String STATUS_RESTART = "restart";
    /**
     * UPLOAD_URL is the mode-dependent transferFileUploadUrl, as fixed at load.
     */
    public static String UPLOAD_URL = transferFileUploadUrl;
    public static String refundUrl = authRefundUrl;
    public static String WINDOWS_PHONE_OS = platformWp8;
    /**
     * KEY_ fields copy key strings from above, so either name reaches the same entry; for example,
     * KEY_RESTART_FILE holds "PausedViaDisconnection" and KEY_CURRENT_OFFSET holds
     * "lastAssetBytesSent".
     */
    public static String KEY_IS_PAUSED = isPausedKey;
    public static String KEY_PAUSED_AS_TARGET = pausedAsTargetKey;
    public static String KEY_PAUSED_DEVICE_ID = pausedDeviceIdKey;
    public static String KEY_RESTART_FILE = pausedViaDisconnectionKey;
    public static String KEY_CURRENT_FILE = lastAssetFilePathKey;
    public static String KEY_CURRENT_OFFSET = lastAssetBytesSentKey;
    public static String KEY_PAUSED_FILE = pausedAssetFilePathKey;
    public static String KEY_PAUSED_OFFSET = pausedAssetBytesSentKey;
    public static String KEY_TIME_INFOS = timeCalculationMapKey;
    public static String KEY_STOPWATCH = timeCalculationObjectKey;
    public static String KEY_SENT_IDS = capabilityResumeListKey;
}
