package adstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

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

    private static String statusOfRow(TRDashboardActivity screen, int position) {
        View row = screen.itemList.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.list_item_lblStatus)).getText().toString();
    }

    /** Each change the view model publishes reaches its row on the screen: the rows are its own maps, changed in place. */
    @Test
    public void aRowShowsEachContactAsItIsSaved() throws Exception {
        TRDashboardActivity screen = dashboard();
        screen.viewModel.onMessage("[{\"name\":\"" + CategoryList.contactsType + "\",\"count\":\"2\",\"size_in_byte\":\"0\"}]");
        screen.viewModel.onContactsCount(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0 / 2", statusOfRow(screen, 0));

        screen.viewModel.onTransferReady(CategoryList.contactsType, true, "1", false, true);
        screen.viewModel.onTransferReady(CategoryList.contactsType, true, "2", false, true);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("2 / 2", statusOfRow(screen, 0));
    }
}
