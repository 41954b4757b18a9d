package com.zenvira.smartio.util;

import android.content.SharedPreferences;

import com.zenvira.smartio.App;
import com.zenvira.smartio.models.PurchasedContentType;

import java.util.ArrayList;

import app.transfer2.CategoryList;

/**
 * The receiver's licence and purchase session, kept in the app's SharedPreferences: the user the
 * licence server (or an in-app purchase) signed in, and the flags of its answer. Purchased
 * transfer counts themselves live in PurchaseStore.
 */
public class PurchaseUtils {

    /** Products a session can hold; the value is the server's user_type for it. */
    public enum ProductType {
        TRANSFER("transfer");

        private final String value;

        ProductType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private static SharedPreferences prefs() {
        return App.getInstance().prefs;
    }

    /**
     * Stores a signed-in receiver. userType names the product the licence covers (the server's
     * user_type, TRANSFER when it sends none); token is the purchase / redeem code that goes to the
     * sender with the connection packets.
     */
    public static void saveUser(String user, String loginId, ArrayList<String> capabilities, boolean inAppUser,
                                boolean isLimited, boolean internetUse, boolean showWarning,
                                boolean dontCalculateSpace, String userType, String token) {
        prefs().edit()
                .putBoolean("PUloginBOOL", true)
                .putString("PUusername", user)
                .putString("PUloginID", loginId)
                .putString("PUcapabilities", JsonHelper.listToJson(capabilities))
                .putBoolean("PUinAppUserBOOL", inAppUser)
                .putBoolean("PUisLimitedBOOL", isLimited)
                .putBoolean("PUinternetUseBOOL", internetUse)
                .putBoolean("PUshowWarningBOOL", showWarning)
                .putBoolean("PUdontCalculateSpaceBOOL", dontCalculateSpace)
                .putString("PUuserType", userType)
                .putString("PUtoken", token)
                .commit();
    }

    public static void clearUser() {
        prefs().edit()
                .remove("PUloginBOOL")
                .remove("PUusername")
                .remove("PUloginID")
                .remove("PUcapabilities")
                .remove("PUinAppUserBOOL")
                .remove("PUisLimitedBOOL")
                .remove("PUinternetUseBOOL")
                .remove("PUshowWarningBOOL")
                .remove("PUdontCalculateSpaceBOOL")
                .remove("PUuserType")
                .remove("PUtoken")
                .commit();
    }

    /**
     * True when the stored session is for this product. A session bought in the app or on a
     * limited licence holds the product only while PurchaseStore still has a transfer left.
     */
    public static boolean hasProduct(String type) {
        if (!prefs().getBoolean("PUloginBOOL", false) || !type.equalsIgnoreCase(prefs().getString("PUuserType", ""))) {
            return false;
        }
        if (usesPurchaseStore() || isLimited()) {
            return PurchaseStore.hasPurchased();
        }
        return true;
    }

    /** The purchase has been registered with the server: it gave a real login id ("0" before). */
    public static boolean isRegistered() {
        String loginId = getLoginId();
        return loginId.length() > 0 && !loginId.equals("0") && !loginId.equals("-1");
    }

    /** Transfers left for the product: the highest count of any content type. */
    public static int getRemainingCount(String type) {
        if (!type.equals(ProductType.TRANSFER.getValue())) {
            return 0;
        }
        int remaining = 0;
        for (PurchasedContentType contentType : PurchaseStore.getPurchasedTypes()) {
            remaining = Math.max(remaining, contentType.count);
        }
        return remaining;
    }

    /** Purchases of the product not yet touched by any transfer (what a refund can give back). */
    public static int getCountByType(String type) {
        if (!type.equals(ProductType.TRANSFER.getValue())) {
            return 0;
        }
        return PurchaseStore.getMinCount();
    }

    /** "-1" when nobody is signed in. */
    public static String getLoginId() {
        return prefs().getString("PUloginID", "-1");
    }

    public static String getUsername() {
        return prefs().getString("PUusername", "");
    }

    /** The licence login's user name is its email address. */
    public static String getEmail() {
        return getUsername();
    }

    /** The categories the licence allows; every available category when none are stored. */
    public static ArrayList<String> getCapabilities() {
        ArrayList<String> capabilities = JsonHelper.parseJsonList(prefs().getString("PUcapabilities", ""));
        if (capabilities == null || capabilities.isEmpty()) {
            return CategoryList.getAvailableCategories();
        }
        return capabilities;
    }

    public static boolean isLimited() {
        return prefs().getBoolean("PUisLimitedBOOL", false);
    }

    public static boolean isInternetUse() {
        return prefs().getBoolean("PUinternetUseBOOL", false);
    }

    public static boolean isShowWarning() {
        return prefs().getBoolean("PUshowWarningBOOL", false);
    }

    /** A transfer bought in the app (Play or promo code) is left to use. */
    public static boolean hasPurchase() {
        return PurchaseStore.hasPurchased();
    }

    /** An in-app (Play / promo) user: the offered categories are the purchased ones in PurchaseStore. */
    public static boolean usesPurchaseStore() {
        return prefs().getBoolean("PUinAppUserBOOL", false);
    }

    /** The server asked not to calculate space: the free-space packet is left out. */
    public static boolean isFreeMode() {
        return prefs().getBoolean("PUdontCalculateSpaceBOOL", false);
    }

    /**
     * True while the receiver's licence is in force: a licensed product or a purchased transfer
     * left. When false the transfer runs as the trial, and TransferManager tells the sender so
     * (two items per category).
     */
    public static boolean isTrialActive() {
        return hasProduct(ProductType.TRANSFER.getValue()) || PurchaseStore.hasPurchased();
    }

    public static String getPurchaseCode() {
        return prefs().getString("PUtoken", "");
    }

    /** Records that this phone has used its trial transfer (read by AppUtils.isTrialUsed). */
    public static void setTrialUsed() {
        prefs().edit().putBoolean("kTrialUsed", true).commit();
    }
}
