/*
 * Keeps purchase state in SharedPreferences: a count per content type, a list of refund ids and a
 * has-purchased flag. Counts go through getPurchasedTypes, which adds any available category that
 * has no stored entry, at count 0. Each change reads the current state, edits it in memory and
 * writes it back with one commit. recordPurchase and applyRefunds then send a local broadcast so
 * listeners can refresh.
 */
package com.zenvira.smartio.util;

import android.content.Intent;
import android.content.SharedPreferences;

import com.zenvira.smartio.App;
import com.zenvira.smartio.models.PurchasedContentType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import app.transfer2.CategoryList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PurchaseStore {

    //    Purchases
    public static void recordPurchase(String purchaseId) {
        // Every type gains one, including the ones getPurchasedTypes just added at zero. For
        // example, [photos 2, videos 0] becomes [photos 3, videos 1].
        ArrayList<PurchasedContentType> curPurchasedTypes = getPurchasedTypes();
        for (PurchasedContentType contentType : curPurchasedTypes) {
            contentType.count++;
        }
        SharedPreferences.Editor prefsEditor = AppPrefs.getPrefs().edit();
        if (purchaseId != null) {
            ArrayList<String> refundIds = getRefundIds();
            // The id is appended without a check for duplicates.
            refundIds.add(purchaseId);
            String refundIdString = JsonHelper.listToJson(refundIds);
            prefsEditor.putString("PHPurchasedRefundIdsArrayJSON", refundIdString);
        }
        prefsEditor.putBoolean("PHhasPurchasedBOOL", true);
        String purchasedTypeswithnewPrch = PurchasedContentType.listToJsonString
                (curPurchasedTypes);
        prefsEditor.putString("PHPurchasedContentTypesJSON",
                purchasedTypeswithnewPrch);
        prefsEditor.commit();
        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(new Intent(
                "NFPurchasesAdded"));
    }

    public static ArrayList<String> getPurchasedNames() {
        ArrayList<String> purchasedNames = new ArrayList<>();
        for (PurchasedContentType purchasedType : getPurchasedTypes()) {
            purchasedNames.add(purchasedType.name);
        }
        return purchasedNames;
    }

    /**
     * The stored JSON is an array of strings, each holding one type's JSON; entries that
     * setValuesWithJson rejects are dropped. Stored types that are no longer available are kept.
     */
    public static ArrayList<PurchasedContentType> getPurchasedTypes() {
        ArrayList<PurchasedContentType> purchasedTypes = new ArrayList<>();

        String curPurchasedTypesJSON = AppPrefs.getPrefs().getString(
                "PHPurchasedContentTypesJSON", "");
        if (curPurchasedTypesJSON.length() > 0) {
            try {
                JSONArray purchasedTypesJSON = new JSONArray(curPurchasedTypesJSON);
                if (purchasedTypesJSON.length() > 0) {
                    for (int i = 0; i < purchasedTypesJSON.length(); i++) {
                        String typeJSONStr = (String) purchasedTypesJSON.get(i);
                        PurchasedContentType newPurchasedType = new PurchasedContentType();
                        if (newPurchasedType.setValuesWithJson(typeJSONStr)) {
                            purchasedTypes.add(newPurchasedType);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ArrayList<String> availableCategories = CategoryList.getAvailableCategories();
        for (String availableType : availableCategories) {
            boolean isExistInPurchased = false;
            for (PurchasedContentType purchasedType : purchasedTypes) {
                isExistInPurchased = purchasedType.name.equals(availableType);
                if (isExistInPurchased) {
                    break;
                }
            }
            // adding 0 count to available purchases
            if (!isExistInPurchased) {
                // For example, stored [photos 2] with available [photos, videos] returns [photos
                // 2, videos 0].
                purchasedTypes.add(new PurchasedContentType(availableType, 0));
            }
        }

        return purchasedTypes;
    }

    /**
     * Missing or malformed stored text gives an empty list.
     */
    public static ArrayList<String> getRefundIds() {
        String refundIdsJSON = AppPrefs.getPrefs().getString(
                "PHPurchasedRefundIdsArrayJSON", "");
        ArrayList<String> refundIdsArray = JsonHelper.parseJsonList(refundIdsJSON);
        return refundIdsArray;
    }

    /**
     * The stored flag is checked first; only when it is set are the counts loaded and checked with
     * isCountZeroOfList.
     */
    public static boolean hasPurchased() {
        boolean hasPurchased = AppPrefs.getPrefs().getBoolean(
                "PHhasPurchasedBOOL", false);
        if (!hasPurchased) {
            return hasPurchased;
        } else {
            ArrayList<PurchasedContentType> availClusterNames = getPurchasedTypes();
            boolean zeroAllCount = PurchasedContentType.isCountZeroOfList(availClusterNames);
            if (!zeroAllCount) {
                return true;
            } else {
                SharedPreferences.Editor prefsEditor = AppPrefs.getPrefs().edit();
                prefsEditor.putBoolean("PHhasPurchasedBOOL", hasPurchased);
                prefsEditor.commit();
                return false;
            }
        }
    }

    /**
     * Subtracts count from every type and clamps at zero. For example, count 2 on [3, 1] gives [1,
     * 0].
     */
    public static void applyRefunds(int count, ArrayList<String> refunds) {
        ArrayList<String> curRefunds = getRefundIds();
        // At most one id is taken out per call: the first id in refunds that the stored list
        // contains.
        for (String refund : refunds) {
            if (curRefunds.contains(refund)) {
                curRefunds.remove(refund);
                break;
            }
        }
        ArrayList<PurchasedContentType> curPurchasedTypes = getPurchasedTypes();
        for (PurchasedContentType contentType : curPurchasedTypes) {
            contentType.count = Math.max(0, (contentType.count - count));
        }
        SharedPreferences.Editor prefsEditor = AppPrefs.getPrefs().edit();
        prefsEditor.putString("PHPurchasedRefundIdsArrayJSON", JsonHelper
                .listToJson(curRefunds));
        prefsEditor.putString("PHPurchasedContentTypesJSON",
                PurchasedContentType.listToJsonString(curPurchasedTypes));
        prefsEditor.commit();
        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(new Intent(
                "NFPurchasesRefunded"));
    }

    /**
     * Only the first type with a matching name is decremented, and never below zero.
     */
    public static void consumeContent(String name, String refundId) {
        ArrayList<PurchasedContentType> purchasedTypes = getPurchasedTypes();
        for (PurchasedContentType purchasedType : purchasedTypes) {
            if (purchasedType.name.equals(name)) {
                if (purchasedType.count > 0) {
                    purchasedType.count--;
                }
                break;
            }
        }
        SharedPreferences.Editor prefsEditor = AppPrefs.getPrefs().edit();
        if (refundId != null) {
            ArrayList<String> refundIds = getRefundIds();
            for (String thatRefundId : refundIds) {
                if (thatRefundId.equals(refundId)) {
                    // The break right after remove ends the for-each loop before it steps again
                    // over the changed list, which avoids a ConcurrentModificationException.
                    refundIds.remove(refundId);
                    prefsEditor.putString("PHPurchasedRefundIdsArrayJSON",
                            JsonHelper.listToJson(refundIds));
                    break;
                }
            }
        }
        prefsEditor.putString("PHPurchasedContentTypesJSON",
                PurchasedContentType.listToJsonString(purchasedTypes));
        prefsEditor.commit();
    }

    /**
     * Returns the lowest count across all types, or 0 if the list is empty. Any available category
     * never bought appears at count 0, so the result is then 0. For example, counts 3, 1, 2 give
     * 1.
     */
    public static int getMinCount() {
        int min = 0;
        boolean isFirst = true;
        for (PurchasedContentType type : getPurchasedTypes()) {
            if (isFirst) {
                min = type.count;
                isFirst = false;
            } else {
                min = Math.min(min, type.count);
            }
        }
        return min;
    }
}
