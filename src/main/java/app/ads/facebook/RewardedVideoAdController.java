/*
 * Wraps one Facebook ads SDK rewarded video ad per placement and relays the SDK's callbacks to a
 * weakly held load delegate and show delegate. loadAd destroys any previous ad, builds a new one
 * and makes this object its listener. onAdLoaded or onError then report to the load delegate and
 * reset the loading flag. showAd plays the ad only when isAdReady agrees, and
 * onRewardedVideoClosed ends the show by notifying and dropping the show delegate.
 */
package app.ads.facebook;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

import ads.AdLoadDelegate;
import ads.AdShowDelegate;

/*
Helper class to provide request-response interactions between RewardedVideoAd and client.

Provides an interface for showing and loading rewarded ads.
 */
public final class RewardedVideoAdController implements RewardedVideoAdListener, RewardedVideoAd.RewardedVideoShowAdConfig {
    /**
     * Used for each RewardedVideoAd that loadAd creates and never changes after construction.
     */
    public final String placementId;
    /**
     * Null before the first loadAd; a later loadAd destroys the ad held here and replaces it.
     */
    public RewardedVideoAd rewardedVideoAd;
    /**
     * Raised by loadAd and lowered by onAdLoaded or onError.
     */
    public boolean loading;
    /**
     * Lives only for one load request; both load callbacks set it back to null.
     */
    public WeakReference<AdLoadDelegate> loadDelegate;
    /**
     * Assigned only when showAd starts playback and released in onRewardedVideoClosed.
     */
    public WeakReference<AdShowDelegate> showDelegate;

    public RewardedVideoAdController(String placementId) {
        Intrinsics.checkNotNullParameter(placementId, "placementId");
        this.placementId = placementId;
    }

    /**
     * Returns true only for an existing ad that has loaded and is not invalidated; for example, a
     * null field returns false without touching the SDK.
     */
    public final boolean isAdReady() {
        RewardedVideoAd rewardedVideoAd = this.rewardedVideoAd;
        if (rewardedVideoAd != null) {
            Intrinsics.checkNotNull(rewardedVideoAd);
            if (rewardedVideoAd.isAdLoaded()) {
                RewardedVideoAd rewardedVideoAd2 = this.rewardedVideoAd;
                Intrinsics.checkNotNull(rewardedVideoAd2);
                if (!rewardedVideoAd2.isAdInvalidated()) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isLoading() {
        return this.loading;
    }

    public final void loadAd(Activity activity, WeakReference<AdLoadDelegate> weakReference) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(weakReference, "delegate");
        this.loadDelegate = weakReference;
        this.loading = true;
        // The old ad is destroyed first, so a repeated loadAd leaves a single live ad.
        if (this.rewardedVideoAd != null) {
            this.rewardedVideoAd.destroy();
        }
        RewardedVideoAd rewardedVideoAd = new RewardedVideoAd(activity, this.placementId);
        this.rewardedVideoAd = rewardedVideoAd;
        // The load config names this object as listener, so the SDK reports back through
        // onAdLoaded or onError.
        rewardedVideoAd.loadAd(rewardedVideoAd.buildLoadAdConfig().withAdListener(this).build());
    }

    public final void showAd(WeakReference<AdShowDelegate> weakReference) {
        Intrinsics.checkNotNullParameter(weakReference, "delegate");
        // A missing or unready ad fails synchronously through the given delegate, which is not
        // kept.
        if (this.rewardedVideoAd == null || !isAdReady()) {
            AdShowDelegate adShowDelegate = weakReference.get();
            if (adShowDelegate != null) {
                adShowDelegate.onAdShowFailed("The rewarded ad wasn't ready yet.");
            }
        } else {
            this.showDelegate = weakReference;
            RewardedVideoAd rewardedVideoAd = this.rewardedVideoAd;
            Intrinsics.checkNotNull(rewardedVideoAd);
            // The controller itself is the show config, because it implements
            // RewardedVideoShowAdConfig.
            rewardedVideoAd.show(this);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        WeakReference<AdShowDelegate> weakReference = this.showDelegate;
        if (weakReference != null) {
            AdShowDelegate adShowDelegate = weakReference.get();
            if (adShowDelegate != null) {
                adShowDelegate.onAdClicked();
            }
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Intrinsics.checkNotNullParameter(ad, "ad");
        WeakReference<AdLoadDelegate> weakReference = this.loadDelegate;
        if (weakReference != null) {
            AdLoadDelegate adLoadDelegate = weakReference.get();
            if (adLoadDelegate != null) {
                adLoadDelegate.onAdLoaded();
            }
        }
        this.loadDelegate = null;
        // The delegate is called before loading is reset, so isLoading still returns true during
        // onAdLoaded.
        this.loading = false;
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        WeakReference<AdLoadDelegate> weakReference = this.loadDelegate;
        if (weakReference != null) {
            AdLoadDelegate adLoadDelegate = weakReference.get();
            if (adLoadDelegate != null) {
                // If the error or its message is null, the delegate gets "failed to load" instead.
                String errorMessage = adError != null ? adError.getErrorMessage() : null;
                if (errorMessage == null) {
                    errorMessage = "failed to load";
                }
                adLoadDelegate.onAdLoadFailed(errorMessage);
            }
        }
        this.loadDelegate = null;
        this.loading = false;
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        WeakReference<AdShowDelegate> weakReference = this.showDelegate;
        if (weakReference != null) {
            AdShowDelegate adShowDelegate = weakReference.get();
            if (adShowDelegate != null) {
                adShowDelegate.onAdImpression();
            }
        }
    }

    /**
     * Completion is not forwarded; the show delegate hears only of impression, click and close.
     */
    @Override
    public void onRewardedVideoCompleted() {
    }

    @Override
    public void onRewardedVideoClosed() {
        WeakReference<AdShowDelegate> weakReference = this.showDelegate;
        if (weakReference != null) {
            AdShowDelegate adShowDelegate = weakReference.get();
            if (adShowDelegate != null) {
                adShowDelegate.onAdDismissed();
            }
        }
        // Dropped after close so that a later showAd starts with its own delegate.
        this.showDelegate = null;
    }
}
