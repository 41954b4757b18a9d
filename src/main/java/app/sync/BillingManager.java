/*
 * Connects to Google Play Billing, loads product details for the one-time transfer product, and
 * runs a purchase through to consumption or acknowledgement, reporting every outcome to a
 * BillingListener. The constructor starts the connection. A successful setup triggers
 * querySkuDetails, whose response fills skuDetailsList and fires onSkuDetailsLoaded.
 * launchPurchaseFlow records pendingSku. onPurchasesUpdated matches the returned purchase against
 * that SKU and calls consumePurchase or acknowledgePurchase. Completion then arrives in
 * onConsumeResponse or onAcknowledgePurchaseResponse. Response code 0 is the library's OK code
 * throughout.
 */
package app.sync;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zenvira.smartio.App;
import com.zenvira.smartio.util.BillingErrorCode;

import app.billing.BillingListener;
import app.transfer.SmartioConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener, SkuDetailsResponseListener, ConsumeResponseListener,
        AcknowledgePurchaseResponseListener {
    /**
     * Chosen at construction: when true a bought item is consumed so it can be bought again,
     * otherwise it is acknowledged. It also decides how an already-owned result is handled.
     */
    public final boolean consumable;
    public final String tag = BillingManager.class.getSimpleName();
    /**
     * A reference to BillingClient
     **/
    public BillingClient billingClient;
    /**
     * Set by launchPurchaseFlow just before the billing flow opens. onPurchasesUpdated only
     * accepts a purchase whose SKU list contains this SKU, and the already-owned path restores
     * this SKU.
     */
    public SkuDetails pendingSku;
    public BillingListener callback;
    /**
     * Filled by onSkuDetailsResponse, which appends without clearing. A second successful query
     * adds the same entries again, and getSkuDetails then returns the first match.
     */
    public ArrayList<SkuDetails> skuDetailsList;

    public BillingManager(Context context, BillingListener callback) {
        this(context, false, callback);
    }

    /**
     * callback and consumable are assigned before startConnection because the setup result and
     * later responses call back into them.
     */
    public BillingManager(Context context, boolean consumableProducts, BillingListener callback) {
        this.callback = callback;
        this.consumable = consumableProducts;
        skuDetailsList = new ArrayList<>();
        startConnection(context);
    }

    @Override
    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
        Log.v(tag, "onSkuDetailsResponse, res => " + result.getResponseCode());
        // A failed or empty response is only logged. The listener hears nothing, and isReady stays
        // false because skuDetailsList stays empty.
        if (result.getResponseCode() == 0 && !skuDetailsList.isEmpty()) {
            this.skuDetailsList.addAll(skuDetailsList);
            for (SkuDetails skuDetails : skuDetailsList) {
                Log.v(tag, "SkuDetails, skuDetails => " + skuDetails.getSku());
                Log.v(tag, "SkuDetails, org price => " + skuDetails.getOriginalPrice());
                Log.v(tag, "SkuDetails, price => " + skuDetails.getPrice());
            }
            callback.onSkuDetailsLoaded();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (result == null) {
            App.getInstance().logger.log("In-App Error purchasing => billingResult is null");
            callback.onBillingError(BillingErrorCode.GENERAL_ERROR);
            return;
        }
        // Code 7 is ITEM_ALREADY_OWNED. For consumables the owned purchase is looked up and
        // consumed through restorePurchase; otherwise it is reported as complete with true, while
        // a fresh purchase later reports false.
        if (result.getResponseCode() == 7) {

            App.getInstance().logger.log("In-App successfully ITEM_ALREADY_OWNED");
            if (consumable) {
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
        // Only the first purchase that lists pendingSku's SKU in the PURCHASED state is finished.
        // A pending purchase, another SKU, or any non-OK code falls through to FAILED_TO_PURCHASE.
        if (result.getResponseCode() == 0) {
            for (Purchase purchase : purchases) {
                List<String> ids = purchase.getSkus();
                Iterator<String> idIterator = ids.iterator();
                while (idIterator.hasNext()) {
                    String id = idIterator.next();
                    if (id.equals(pendingSku.getSku()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        App.getInstance().logger.log("in App Purchase, product => " + purchase.getOrderId());
                        if (consumable) {
                            // Nothing is reported here; success or failure comes back
                            // asynchronously in onConsumeResponse or
                            // onAcknowledgePurchaseResponse.
                            consumePurchase(purchase);
                        } else {
                            acknowledgePurchase(purchase);
                        }
                        return;
                    }
                }
            }
        }


        App.getInstance().logger.log("In-App Error purchasing => Error purchasing, response code: " + result.getResponseCode());
        callback.onBillingError(BillingErrorCode.FAILED_TO_PURCHASE);

    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult result) {

        App.getInstance().logger.log("In-App successfully Acknowledge status: " + result.getResponseCode());
        if (result.getResponseCode() == 0) {
            App.getInstance().logger.log("In-App successfully Acknowledge");
            callback.onPurchaseComplete(false);
        } else {
            App.getInstance().logger.log("In-App Error in Acknowledge ");
            callback.onBillingError(BillingErrorCode.FAILED_TO_ACKNOWLEDGE);
        }
    }

    @Override
    public void onConsumeResponse(BillingResult result, String transactionId) {
        if (result.getResponseCode() == 0) {
            App.getInstance().logger.log("In-App successfully consumed status: " + result.getResponseCode());
            callback.onPurchaseComplete(false);
        } else {
            App.getInstance().logger.log("In-App Error in consumed status: " + result.getResponseCode());
            callback.onBillingError(BillingErrorCode.FAILED_TO_CONSUME);
        }
    }

    /**
     * Acknowledges by purchase token. The result arrives in onAcknowledgePurchaseResponse because
     * this object is passed as the listener.
     */
    public final void acknowledgePurchase(Purchase p) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(p.getPurchaseToken())
                .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
    }

    /**
     * Consumes by purchase token. The result arrives in onConsumeResponse, which reports
     * onPurchaseComplete(false) for both a fresh purchase and a restored one.
     */
    public final void consumePurchase(final Purchase p) {
        final String token = p.getPurchaseToken();
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(p.getPurchaseToken())
                .build();

        billingClient.consumeAsync(consumeParams, this);
    }

    /**
     * Closes the client and drops the listener reference; a reused instance needs startConnection
     * again to get a working billingClient.
     */
    public void endConnection() {
        billingClient.endConnection();
        callback = null;
    }

    /**
     * Only one id is queried: the one-time transfer package from SmartioConfig.
     */
    public final ArrayList<String> getProductIds() {
        ArrayList<String> productIds = new ArrayList<>();
        productIds.add(SmartioConfig.getOneTimeTransferPackage());
        return productIds;
    }


    // To restore a purchase

    /**
     * Restore previously purchased product.
     */
    public final void restorePurchase(final SkuDetails sku) {
        // Consumes the first owned in-app purchase whose SKU list contains sku. An empty result
        // reports FAILED_TO_PURCHASE, while a non-empty list with no match reports nothing.
        billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                if (purchases.isEmpty()) {
                    callback.onBillingError(BillingErrorCode.FAILED_TO_PURCHASE);

                } else {
                    for (Purchase purchase : purchases) {
                        if (purchase.getSkus().contains(sku.getSku())) {
                            consumePurchase(purchase);
                            return;
                        }

                    }
                }
            }
        });
    }

    /**
     * Linear search by SKU string. It returns null while the details are not loaded, for example
     * before onSkuDetailsLoaded has fired.
     */
    public SkuDetails getSkuDetails(String sku) {
        for (int i = 0; i < skuDetailsList.size(); i++) {
            SkuDetails skuDetails = skuDetailsList.get(i);
            if (skuDetails.getSku().equals(sku)) {
                return skuDetails;
            }
        }
        return null;
    }

    /**
     * True only when the client is connected and at least one SkuDetails has arrived. A connected
     * client whose detail query failed still reads as not ready.
     */
    public boolean isReady() {
        return billingClient.isReady() && skuDetailsList.size() > 0;
    }

    /**
     * Does nothing while the client is not connected. It is called automatically once setup
     * succeeds.
     */
    public final void querySkuDetails() {
        if (billingClient.isReady()) {
            ArrayList<String> productIds = getProductIds();
            SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(productIds).setType("inapp").build();
            billingClient.querySkuDetailsAsync(skuDetailsParams, this);
        }
    }

    /**
     * In order to make purchases, you need to connect to Google Play, using startConnection() method
     */
    public final void startConnection(Context context) {
        // Each call builds a new client with this object as the purchase listener.
        // enablePendingPurchases is required by the library before build.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult res) {
                Log.v(tag, "res => " + res.getResponseCode());
                if (res.getResponseCode() == 0) {
                    querySkuDetails();

                } else {
                    callback.onBillingError(BillingErrorCode.FAILED_TO_INITIALIZE);

                }
            }

            @Override
            public void onBillingServiceDisconnected() {

                // A dropped service is only logged and no reconnect is attempted, so isReady stays
                // false until startConnection runs again.
                Log.v(tag, "onBillingServiceDisconnected");
            }
        });
    }


    /**
     * Silently ignored when not connected. pendingSku is recorded first so that onPurchasesUpdated
     * can match the result to this product.
     */
    public void launchPurchaseFlow(Activity activity, SkuDetails skuDetails) {
        if (billingClient.isReady()) {
            pendingSku = skuDetails;
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
            billingClient.launchBillingFlow(activity, billingFlowParams);

        }
    }
}
