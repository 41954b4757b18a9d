package mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import ads.AdDelegate;
import ads.AdNetworkDelegate;
import ads.AdSession;
import ads.AdShowDelegate;
import ads.AdType;
import ads.NetworkName;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediationAdDelegateTest {

    /** What a screen hears from its ads. */
    private static final class Screen implements AdDelegate, AdShowDelegate {
        final List<String> events = new ArrayList<>();

        @Override public void onBannerFilled() { events.add("banner filled"); }
        @Override public void onBannerClick() { events.add("banner click"); }
        @Override public void onAdShowed() { events.add("showed"); }
        @Override public void onAdClicked() { events.add("clicked"); }
        @Override public void onAdDismissed() { events.add("dismissed"); }
        @Override public void onAdImpression() { events.add("impression"); }
        @Override public void onAdShowFailed(String reason) { events.add("show failed: " + reason); }
    }

    private static AdNetworkDelegate network(NetworkName name) {
        Map<AdType, String> ids = new EnumMap<>(AdType.class);
        ids.put(AdType.Banner, "banner-unit");
        ids.put(AdType.StaticInterstitial, "interstitial-unit");
        ids.put(AdType.Rewarded, "rewarded-unit");
        Map<NetworkName, Map<AdType, String>> networks = new EnumMap<>(NetworkName.class);
        networks.put(name, ids);
        return new AdEventTracker().createDelegate(false, true, networks, null);
    }

    @Test
    public void aBannerIsPlacedAndTheFirstAdCallStartsTheNetworks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdNetworkDelegate ads = network(NetworkName.Admob);
        Screen screen = new Screen();

        AdSession banner = ads.createAd(activity, screen);
        assertNotNull(banner);
        assertTrue("the first ad call starts the networks", ads.isInitializing());
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(banner.getView());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ads.isInitialized());
        assertFalse(ads.isInitializing());
        assertEquals("rewarded-unit", ads.getAdTypeName(AdType.Rewarded));
        banner.destroy(activity);
    }

    @Test
    public void aRewardedAdThatCannotLoadIsReportedAsNotShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdNetworkDelegate ads = network(NetworkName.Admob);
        Screen screen = new Screen();

        ads.showRewarded(activity, screen);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, screen.events.size());
        assertTrue(screen.events.get(0), screen.events.get(0).startsWith("show failed: "));
    }

    @Test
    public void aFacebookRewardedAdThatCannotLoadIsReportedAsNotShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdNetworkDelegate ads = network(NetworkName.Facebook);
        Screen screen = new Screen();

        ads.showRewarded(activity, screen);
        // The Audience Network reports its failure after a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(1, screen.events.size());
        assertTrue(screen.events.get(0), screen.events.get(0).startsWith("show failed: "));
        assertNull("Facebook serves no banner here", ads.createAd(activity, screen));
    }
}
