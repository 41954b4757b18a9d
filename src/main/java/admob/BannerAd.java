package admob;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import ads.AdSession;
import ads.AdDelegate;

/**
 * Wraps one AdMob banner view of the standard banner size. Fill and click events are passed on to
 * the delegate.
 */
public final class BannerAd implements AdSession {

    public final AdDelegate delegate;
    public final Activity activity;
    public final String adUnitId;
    public AdView bannerAdView;

    /**
     * Loading starts in the constructor, so getView returns a view as soon as the instance exists.
     */
    public BannerAd(
            Activity activity,
            String adId,
            AdDelegate delegate
    ) {
        this.activity = activity;
        this.adUnitId = adId;
        this.delegate = delegate;
        loadBanner();
    }

    public final void loadBanner() {
        bannerAdView = new AdView(activity);
        bannerAdView.setAdUnitId(adUnitId);
        bannerAdView.setAdSize(AdSize.BANNER);

        // Clicks and a filled banner reach the delegate. Load failures, open and close events are
        // ignored.
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                delegate.onBannerClick();
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
            }

            @Override
            public void onAdLoaded() {
                delegate.onBannerFilled();
            }

            @Override
            public void onAdOpened() {
            }
        });
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Start loading the ad
        bannerAdView.loadAd(adRequest);
    }

    @Override
    public void destroy(Activity activity) {
        // The view is hidden before it is destroyed, so it takes no layout space while still
        // attached to its parent.
        bannerAdView.setVisibility(View.GONE);
        bannerAdView.destroy();
    }

    @Override
    public View getView() {
        return bannerAdView;
    }
}
