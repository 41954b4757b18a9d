package app.sync;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g_2;
import com.android.billingclient.api.h_2;
import com.android.billingclient.api.i_2;
import com.android.billingclient.api.k_2;
import com.android.billingclient.api.l_2;
import com.android.billingclient.api.m_2;
import com.zenvira.smartio.App;
import com.zenvira.smartio.util.BillingErrorCode;

import app.billing.BillingListener;
import app.transfer.SmartioConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Owns one billing client. It connects on construction, loads product details, runs the purchase
 * flow, then acknowledges or consumes the purchase and reports through BillingListener. consumable
 * picks consume over acknowledge.
 */
public class BillingManager implements k_2, m_2, i_2, b_2 {
    public final boolean consumable;
    public final String tag = BillingManager.class.getSimpleName();
    /**
     * A reference to BillingClient
     **/
    public c_2 billingClient;
    public SkuDetails pendingSku;
    public BillingListener callback;
    public ArrayList<SkuDetails> skuDetailsList;

    public BillingManager(Context context, BillingListener callback) {
        this(context, false, callback);
    }

    public BillingManager(Context context, boolean consumableProducts, BillingListener callback) {
        this.callback = callback;
        this.consumable = consumableProducts;
        skuDetailsList = new ArrayList<>();
        // callback and skuDetailsList are assigned first because the connection listener started
        // here may call into them.
        startConnection(context);
    }

    @Override
    public void a(g_2 result, List<SkuDetails> skuDetailsList) {
        Log.v(tag, "onSkuDetailsResponse, res => " + result.a());
        if (result.a() == 0 && !skuDetailsList.isEmpty()) {
            this.skuDetailsList.addAll(skuDetailsList);
            for (SkuDetails skuDetails : skuDetailsList) {
                Log.v(tag, "SkuDetails, skuDetails => " + skuDetails.d());
                Log.v(tag, "SkuDetails, org price => " + skuDetails.b());
                Log.v(tag, "SkuDetails, price => " + skuDetails.c());
            }
            callback.onSkuDetailsLoaded();
        }
    }

    @Override
    public void b(g_2 result, List<Purchase> purchases) {
        if (result == null) {
            App.getInstance().logger.log("In-App Error purchasing => billingResult is null");
            callback.onBillingError(BillingErrorCode.GENERAL_ERROR);
            return;
        }
        if (result.a() == 7) {

            App.getInstance().logger.log("In-App successfully ITEM_ALREADY_OWNED");
            if (consumable) {
                // For consumable products an owned item goes to restorePurchase with the pending
                // sku instead of reporting completion.
                restorePurchase(pendingSku);
            } else {
                callback.onPurchaseComplete(true);
            }
            return;
        }
        if (purchases == null) {

            App.getInstance().logger.log("In-App Error purchasing => purchase is null");
            callback.onBillingError(BillingErrorCode.GENERAL_ERROR);
            return;
        }
        if (result.a() == 0) {
            for (Purchase purchase : purchases) {
                List<String> ids = purchase.e();
                Iterator<String> idIterator = ids.iterator();
                while (idIterator.hasNext()) {
                    String id = idIterator.next();
                    // Only a purchase that lists the pending sku id and whose b() equals 1 is
                    // finalized, and the first match returns. Every other outcome, an empty list
                    // included, ends in FAILED_TO_PURCHASE.
                    if (id.equals(pendingSku.d()) && purchase.b() == 1) {
                        App.getInstance().logger.log("in App Purchase, product => " + purchase.a());
                        if (consumable) {
                            consumePurchase(purchase);
                        } else {
                            acknowledgePurchase(purchase);
                        }
                        return;
                    }
                }
            }
        }


        App.getInstance().logger.log("In-App Error purchasing => Error purchasing, response code: " + result.a());
        callback.onBillingError(BillingErrorCode.FAILED_TO_PURCHASE);

    }

    @Override
    public void c(g_2 result) {

        App.getInstance().logger.log("In-App successfully Acknowledge status: " + result.a());
        if (result.a() == 0) {
            App.getInstance().logger.log("In-App successfully Acknowledge");
            callback.onPurchaseComplete(false);
        } else {
            App.getInstance().logger.log("In-App Error in Acknowledge ");
            callback.onBillingError(BillingErrorCode.FAILED_TO_ACKNOWLEDGE);
        }
    }

    @Override
    public void d(g_2 result, String transactionId) {
        if (result.a() == 0) {
            App.getInstance().logger.log("In-App successfully consumed status: " + result.a());
            callback.onPurchaseComplete(false);
        } else {
            App.getInstance().logger.log("In-App Error in consumed status: " + result.a());
            callback.onBillingError(BillingErrorCode.FAILED_TO_CONSUME);
        }
    }

    public final void acknowledgePurchase(Purchase p) {
        a_2 acknowledgePurchaseParams = a_2.b()
                .b(p.c())
                .a();
        billingClient.a(acknowledgePurchaseParams, this);
    }

    public final void consumePurchase(final Purchase p) {
        final String token = p.c();
        h_2 consumeParams = h_2.b()
                .b(p.c())
                .a();

        billingClient.b(consumeParams, this);
    }

    public void endConnection() {
        billingClient.c();
        // The listener reference is dropped after the client is closed.
        callback = null;
    }

    public final ArrayList<String> getProductIds() {
        ArrayList<String> productIds = new ArrayList<>();
        productIds.add(SmartioConfig.getOneTimeTransferPackage());
        return productIds;
    }


    // To restore a purchase

    /**
     * Restore previously purchased product.
     */
    public final void restorePurchase(SkuDetails sku) {
        // Reads the "inapp" purchases. An empty list reports FAILED_TO_PURCHASE. A list with no
        // purchase for sku returns without any callback.
        List<Purchase> purchases = billingClient.g("inapp").a();
        if (purchases.isEmpty()) {
            callback.onBillingError(BillingErrorCode.FAILED_TO_PURCHASE);

        } else {
            for (Purchase purchase : purchases) {
                if (purchase.e().contains(sku.d())) {
                    consumePurchase(purchase);
                    return;
                }

            }
        }
    }

    public SkuDetails getSkuDetails(String sku) {
        for (int i = 0; i < skuDetailsList.size(); i++) {
            SkuDetails skuDetails = skuDetailsList.get(i);
            if (skuDetails.d().equals(sku)) {
                return skuDetails;
            }
        }
        return null;
    }

    public boolean isReady() {
        // Ready requires a connected client and at least one loaded product.
        return billingClient.d() && skuDetailsList.size() > 0;
    }

    public final void querySkuDetails() {
        if (billingClient.d()) {
            ArrayList<String> productIds = getProductIds();
            // Only the single one-time transfer product is queried, as type "inapp".
            l_2 skuDetailsParams = l_2.c().b(productIds).c("inapp").a();
            billingClient.h(skuDetailsParams, this);
        }
    }

    /**
     * In order to make purchases, you need to connect to Google Play, using startConnection() method
     */
    public final void startConnection(Context context) {
        billingClient = c_2.f(context).b().c(this).a();
        // Details are queried only after connection code 0. A disconnect is only logged and
        // triggers no reconnect.
        billingClient.i(new e_2() {
            @Override
            public void a(g_2 res) {
                Log.v(tag, "res => " + res.a());
                if (res.a() == 0) {
                    querySkuDetails();

                } else {
                    callback.onBillingError(BillingErrorCode.NOT_INITIALIZED);

                }
            }

            @Override
            public void b() {

                Log.v(tag, "onBillingServiceDisconnected");
            }
        });
    }


    public void launchPurchaseFlow(Activity activity, SkuDetails skuDetails) {
        if (billingClient.d()) {
            // pendingSku is stored before launching so the purchase update can match against it.
            // If the client is not ready, nothing is launched and no callback fires.
            pendingSku = skuDetails;
            f_2 billingFlowParams = f_2.b().b(skuDetails).a();
            billingClient.e(activity, billingFlowParams);

        }
    }
}
