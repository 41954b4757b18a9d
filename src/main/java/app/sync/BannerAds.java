/*
 * Places a banner ad into a layout and later tears it down. loadBanner returns early when the
 * transfer service has ads turned off; otherwise it sizes the layout, asks the ad manager for a
 * session, adds the session's view and logs a request event. The returned session, possibly null,
 * is what destroyBanner later takes.
 */
package app.sync;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.LinearLayout;

import kotlin.jvm.internal.Intrinsics;

import com.zenvira.smartio.App;

import ads.AdDelegate;
import ads.AdSession;
import ads.AdType;
import app.analytics.Analytics;
import app.events.AnalyticsEvents;

public final class BannerAds {
    public static final void destroyBanner(AdSession adSession, Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Accepts null, so the result of loadBanner can be passed straight in even when no ad was
        // created.
        if (adSession != null)
            adSession.destroy(activity);
    }

    public static final int dpToPx(int dp) {
        float d = (float) dp;
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Truncates: 55 dp at density 2.75 gives 151.25, returned as 151 px.
        return (int) (d * density);
    }

    public static final AdSession loadBanner(Activity activity, AdDelegate adDelegate, LinearLayout linearLayout) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(adDelegate, "delegate");
        Intrinsics.checkNotNullParameter(linearLayout, "layout");
        if (!App.getInstance().transferService.isAdEnabled()) {
            return null;
        }
        linearLayout.setMinimumHeight(dpToPx(55));
        // 49 is Gravity.TOP | Gravity.CENTER_HORIZONTAL (48 | 1), so the ad sits at the top,
        // centered.
        linearLayout.setGravity(49);
        AdSession adSession = App.getInstance().transferService.getAdManager().createAd(activity, adDelegate);
        if (adSession != null) {
            linearLayout.addView(adSession.getView());
            String adEventPrefix = App.getInstance().transferService.getAdTypeName(AdType.Banner);
            // The event name is the ad-type prefix followed by banr_ad_req, and it is logged only
            // when a session was created.
            Analytics.INSTANCE.logEvent(Intrinsics.stringPlus(adEventPrefix, AnalyticsEvents.banr_ad_req), null);
        }
        return adSession;
    }

}
