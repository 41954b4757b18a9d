package app.billing;

import com.zenvira.smartio.util.BillingErrorCode;

/**
 * What BillingManager reports back to its screen.
 */
public interface BillingListener {
    /** The products' details (price) have been loaded and a purchase can be launched. */
    void onSkuDetailsLoaded();

    void onBillingError(BillingErrorCode errorCode);

    /** restored: the item was already owned and has been restored rather than newly bought. */
    void onPurchaseComplete(boolean restored);
}
