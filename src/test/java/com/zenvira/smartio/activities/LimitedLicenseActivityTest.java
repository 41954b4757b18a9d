package com.zenvira.smartio.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.my.hi.data.transfer.client.R;
import com.zenvira.smartio.util.PurchaseStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.transfer2.CategoryList;

/** The licence's counts left per content type; a spent licence offers no trial. */
@RunWith(RobolectricTestRunner.class)
public class LimitedLicenseActivityTest {

    private static TextView countOfRow(LimitedLicenseActivity screen, int row) {
        ListView list = screen.findViewById(R.id.listView);
        // row 0 of the list is the header
        return list.getChildAt(row + 1).findViewById(R.id.list_item_pct_count);
    }

    @Test
    public void showsCountsLeftThenNoTrialOnceSpent() {
        PurchaseStore.recordPurchase("42");
        LimitedLicenseActivity screen = Robolectric.buildActivity(LimitedLicenseActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_h_second).getVisibility());
        assertEquals("1", countOfRow(screen, 0).getText().toString());

        for (String category : CategoryList.getAvailableCategories()) {
            PurchaseStore.consumeContent(category, "42");
        }
        screen.updateViews();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_h_first).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_continue).getVisibility());
    }
}
