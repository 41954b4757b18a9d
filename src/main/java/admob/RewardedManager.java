package admob;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import ads.AdLoadDelegate;
import ads.AdShowDelegate;

/**
 * this class keeps track to the rewarded ad state and the location to load the ad which is
 * supplied by the manager user.
 * To load a rewarded ad consumer needs to use loadAd({Activity}) method,
 * and should has a context activity to present the ad when it's loaded.
 * {@link #formatError} gives the description of the ad error.
 */

public final class RewardedManager {
    /**
     * This is replaced, never mutated. A non-null ad means exactly one show is available.
     */
    public AdState<RewardedAd> adState;
    public final String adId;

    public RewardedManager(String adID) {
        this.adId = adID;
        this.adState = new AdState<>(false, null);
    }

    public final boolean isAdLoaded() {
        return (this.adState.getAd() != null);
    }

    public final boolean isLoading() {
        return (this.adState.isLoading());
    }

    /**
     * The loading flag is set while the load runs; both outcomes clear it. A failure also drops
     * any ad held before.
     */
    public final void loadAd(Activity activity, AdLoadDelegate delegate) {
        adState = adState.copy(true, adState.getAd());
        AdRequest request = new AdRequest.Builder().build();
        RewardedAd.load(activity, adId, request, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                adState = adState.copy(false, null);
                delegate.onAdLoadFailed(formatError(adError));
            }

            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                adState = adState.copy(false, rewardedAd);
                delegate.onAdLoaded();
            }
        });
    }

    /**
     * A null error yields "domain: null, code: null, message: null".
     */
    public final String formatError(AdError error) {
        return "domain: " + (error==null?null: error.getDomain()) +", code: "+(error==null?null: error.getCode())+ ", message: "+(error==null?null: error.getMessage());
    }

    public final void showAd(Activity activity, AdShowDelegate delegate) {
        if (this.adState.getAd() != null) {
            if (adState.getAd() != null) {
                // The callback is set before show, so a dismissal or a show failure clears the ad.
                // Each ad is shown once and must be loaded again before the next show. The loading
                // flag is left as it was.
                adState.getAd().setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                        delegate.onAdClicked();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // The delegate is notified after the ad is cleared, so a reload started
                        // from onAdDismissed sees isAdLoaded as false.
                        adState = adState.copy(adState.isLoading(), null);
                        delegate.onAdDismissed();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        adState = adState.copy(adState.isLoading(), null);
                        delegate.onAdShowFailed(formatError(adError));
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        delegate.onAdShowed();
                    }

                });
            }
            if (adState.getAd() != null) {
                // Show requires a reward listener, but this one ignores the reward, so the
                // delegate receives only show, click and dismissal events.
                adState.getAd().show(activity, item -> {
                    // The earned reward is not used.
                });
            }
        } else {
            // With no ad held, the delegate is told at once and nothing is shown.
            delegate.onAdShowFailed("The rewarded ad wasn't ready yet.");
        }
    }
}
