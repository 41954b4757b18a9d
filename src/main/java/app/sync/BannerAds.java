package app.sync;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.LinearLayout;

import com.zenvira.smartio.App;

import app.ads.AdDelegate;
import app.ads.AdSession;
import app.ads.AdType;
import app.analytics.Analytics;
import app.events.AnalyticsEvents;

public final class BannerAds {
    /**
     * A null session is tolerated.
     */
    public static final void destroyBanner(AdSession adSession, Activity activity) {
        u4.i_2.e(activity, "activity");
        if (adSession != null)
            adSession.destroy(activity);
    }

    /**
     * Uses the system density and truncates; at density 2.75, 55 dp gives 151.25, which becomes
     * 151 px.
     */
    public static final int dpToPx(int dp) {
        float d = (float) dp;
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (d * density);
    }

    public static final AdSession loadBanner(Activity activity, AdDelegate adDelegate, LinearLayout linearLayout) {
        u4.i_2.e(activity, "activity");
        u4.i_2.e(adDelegate, "delegate");
        u4.i_2.e(linearLayout, "layout");
        // Returns null when ads are off, and also when the provider creates no session.
        if (!App.getInstance().transferService.isAdsEnabled()) {
            return null;
        }
        linearLayout.setMinimumHeight(dpToPx(55));
        linearLayout.setGravity(49);
        AdSession adSession = App.getInstance().transferService.getAdProvider().createBanner(activity, adDelegate);
        // The view is added and the request event logged only when a session exists. Callers keep
        // the session for destroyBanner.
        if (adSession != null) {
            linearLayout.addView(adSession.getView());
            String adEventPrefix = App.getInstance().transferService.getAdEventPrefix(AdType.Banner);
            Analytics.Companion.logEvent(u4.i_2.k(adEventPrefix, AnalyticsEvents.banr_ad_req), null);
        }
        return adSession;
    }

}
