package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;

import com.zenvira.smartio.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.sync.AdPreferencesStore;
import app.sync.BannerAds;
import app.sync.DefaultMediationMapper;
import app.sync.FrequencyCapImpl;
import app.sync.PrefsStore;
import server.ServerStandIn;

/** The app's ads as the splash configures them from the server: on, capped by clicks, off once bought. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /** A fresh repository, built the way App builds it, configured by the server's answer. */
    private static AdManager configured(String answer, int expected) throws Exception {
        ServerStandIn.forTests().versionAnswer = answer;
        AdPreferencesStore prefs = new AdPreferencesStore();
        AdManager ads = new AdManager(new DefaultMediationMapper(), prefs, new FrequencyCapImpl(prefs));
        assertEquals(expected, ads.fetchMediationConfig("app", "1"));
        return ads;
    }

    @Test
    public void theServersConfigTurnsAdsOnUntilTheClickCapHoldsThem() throws Exception {
        AdManager ads = configured("ok", AdManager.getSUCCESS());
        assertTrue(ads.isAdEnabled());
        assertEquals(Long.valueOf(30000L), ads.getMediationId());

        App.getInstance().transferService = ads;
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(screen);
        AdDelegate noFill = new AdDelegate() {
            @Override public void onBannerFilled() { throw new AssertionError("no ad is served here"); }
            @Override public void onBannerClick() { }
        };
        AdSession banner = BannerAds.loadBanner(screen, noFill, layout);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(banner);
        assertEquals(1, layout.getChildCount());

        // the server's click_limit is 5
        for (int i = 0; i < 5; i++) ads.release();
        assertFalse(ads.isAdEnabled());
        assertNull(ads.createAd(screen, noFill));
    }

    @Test
    public void aBoughtAppAndAConfigWithoutMediationShowNoAds() throws Exception {
        assertFalse(configured("no-mediation", AdManager.getNO_MEDIATION()).isAdEnabled());
        assertFalse(configured("garbage", -1).isAdEnabled());

        PrefsStore.getInstance().put("is-app-purchased", Boolean.TRUE);
        AdManager bought = configured("ok", AdManager.getSUCCESS());
        assertFalse(bought.isAdEnabled());
        assertEquals("unknown-", bought.getAdTypeName(AdType.Banner));
    }
}
