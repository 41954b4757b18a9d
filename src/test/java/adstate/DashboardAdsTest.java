package adstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.my.hi.data.transfer.client.R;

import com.zenvira.smartio.App;
import com.zenvira.smartio.activities.TRDashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ads.AdManager;
import app.adapters.TransferListAdapter;
import app.transfer2.CategoryList;
import server.ServerStandIn;

/** The receiver dashboard's ads: asked for between categories and at the end; with no fill the transfer goes on. Its row buttons. */
@RunWith(RobolectricTestRunner.class)
public class DashboardAdsTest {

    private static TRDashboardActivity dashboard() throws Exception {
        ServerStandIn.forTests().versionAnswer = "ok";
        assertEquals(AdManager.getSUCCESS(), App.getInstance().transferService.fetchMediationConfig("app", "1"));
        return Robolectric.buildActivity(TRDashboardActivity.class).setup().get();
    }

    @Test
    public void anAdWithNoFillReleasesTheCategoryAndEndsTheTransferScreen() throws Exception {
        TRDashboardActivity screen = dashboard();
        assertTrue(screen.viewModel.canShowAd());
        App.getInstance().appState = App.AppState.ST_TRANSFER;

        screen.viewModel.setLastReceived("Contacts", 1, true);
        long end = System.currentTimeMillis() + 5000;
        while (!App.getInstance().logger.getLogs().contains("send Contacts to received completely")
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(App.getInstance().logger.getLogs().contains("send Contacts to received completely"));
        assertFalse(screen.viewModel.getAdVisibleLive().getValue());

        screen.finishTransfer();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    /** A finished Memos row offers no Install: the dashboard has no action for it. */
    @Test
    public void aFinishedMemosRowOffersNoInstall() throws Exception {
        TRDashboardActivity screen = dashboard();
        App.getInstance().isHostMode = true;
        screen.viewModel.onMessage("[{\"name\":\"" + CategoryList.memosType + "\",\"count\":\"1\",\"size_in_byte\":\"1\"}]");
        screen.viewModel.onNameReceived(CategoryList.memosType);
        shadowOf(Looper.getMainLooper()).idle();
        TransferListAdapter.TransferItemViewHolder row = screen.adapter.onCreateViewHolder(screen.itemList, 0);
        screen.adapter.onBindViewHolder(row, 0);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.btnInstall).getVisibility());
    }
}
