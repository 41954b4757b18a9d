package com.zenvira.smartio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.transfer2.CategoryList;

/** The receiver's licence rules: what a saved session, a purchase and the trial allow. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseUtilsTest {
    private static final String TRANSFER = PurchaseUtils.ProductType.TRANSFER.getValue();

    private static void save(String loginId, boolean inAppUser, String userType) {
        ArrayList<String> caps = new ArrayList<>();
        caps.add(CategoryList.getAvailableCategories().get(0));
        PurchaseUtils.saveUser("user@example.com", loginId, caps, inAppUser, false, false, false, false, userType, "code-1");
    }

    @Test
    public void licenceLoginHoldsTheTransferUntilCleared() {
        // a fresh receiver meets the gate, and a transfer would run as the trial
        assertFalse(PurchaseUtils.hasPurchase());
        assertFalse(PurchaseUtils.hasProduct(TRANSFER));
        assertFalse(PurchaseUtils.isTrialActive());

        save("42", false, TRANSFER);
        assertTrue(PurchaseUtils.hasProduct(TRANSFER));
        assertTrue(PurchaseUtils.isRegistered());
        assertTrue(PurchaseUtils.isTrialActive());
        assertEquals(1, PurchaseUtils.getCapabilities().size());

        PurchaseUtils.clearUser();
        assertFalse(PurchaseUtils.hasProduct(TRANSFER));
        assertFalse(PurchaseUtils.isRegistered());
        assertFalse(PurchaseUtils.isTrialActive());
    }

    @Test
    public void anotherUserTypeHoldsNoTransfer() {
        save("42", false, "Insurance");
        assertFalse(PurchaseUtils.hasProduct(TRANSFER));
        assertFalse(PurchaseUtils.isTrialActive());
    }

    @Test
    public void boughtTransferLastsUntilEveryCategoryIsUsed() {
        // LoginActivity.registerPurchase: the purchase is recorded, then saved unregistered ("0")
        PurchaseStore.recordPurchase(null);
        save("0", true, TRANSFER);
        assertTrue(PurchaseUtils.hasProduct(TRANSFER));
        assertFalse(PurchaseUtils.isRegistered());
        assertTrue(PurchaseUtils.hasPurchase());
        assertEquals(1, PurchaseUtils.getRemainingCount(TRANSFER));
        assertEquals(1, PurchaseUtils.getCountByType(TRANSFER));

        ArrayList<String> categories = CategoryList.getAvailableCategories();
        PurchaseStore.consumeContent(categories.get(0), null);
        assertEquals(1, PurchaseUtils.getRemainingCount(TRANSFER));
        assertEquals(0, PurchaseUtils.getCountByType(TRANSFER));

        for (String category : categories) {
            PurchaseStore.consumeContent(category, null);
        }
        assertEquals(0, PurchaseUtils.getRemainingCount(TRANSFER));
        assertFalse(PurchaseUtils.hasProduct(TRANSFER));
        assertFalse(PurchaseUtils.hasPurchase());
        assertFalse(PurchaseUtils.isTrialActive());
    }
}
