/*
 * Wraps one Facebook ads SDK interstitial ad per placement and turns the SDK's listener callbacks
 * into calls on a load delegate and a show delegate. A caller runs loadAd, which replaces any
 * earlier ad and registers this object as its listener. The SDK then calls onAdLoaded or onError,
 * which report the result and clear the load state. showAd displays the ad only when isAdReady
 * confirms it, and keeps the show delegate until the dismissal callback releases it. Both
 * delegates are held through weak references, so a callback whose delegate has been collected is
 * dropped without error.
 */
package app.ads.facebook;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

import ads.AdLoadDelegate;
import ads.AdShowDelegate;

/*
Helper class to provide request-response interactions between interstitialAd and client.

Provides an interface for showing and loading interstitial ads.
 */
public final class InterstitialAdController implements InterstitialAdListener, InterstitialAd.InterstitialShowAdConfig {
    /**
     * Passed to every InterstitialAd that loadAd creates and fixed for this controller's lifetime.
     */
    public final String placementId;
    /**
     * Null until the first loadAd; after that it holds the most recent ad, which the next loadAd
     * destroys.
     */
    public InterstitialAd interstitialAd;
    /**
     * True from loadAd until onAdLoaded or onError arrives for the request.
     */
    public boolean loading;
    /**
     * Set by loadAd and cleared by both load callbacks, so each request reports its result once.
     */
    public WeakReference<AdLoadDelegate> loadDelegate;
    /**
     * Set only when showAd really displays an ad; dismissal clears it, but click and impression
     * callbacks leave it in place.
     */
    public WeakReference<AdShowDelegate> showDelegate;

    public InterstitialAdController(String placementId) {
        Intrinsics.checkNotNullParameter(placementId, "placementId");
        this.placementId = placementId;
    }

    /**
     * Ready means an ad exists, the SDK reports it loaded, and it has not been invalidated; for
     * example, a loaded but invalidated ad returns false, so showAd refuses it.
     */
    public final boolean isAdReady() {
        InterstitialAd interstitialAd = this.interstitialAd;
        if (interstitialAd != null) {
            Intrinsics.checkNotNull(interstitialAd);
            if (interstitialAd.isAdLoaded()) {
                InterstitialAd interstitialAd2 = this.interstitialAd;
                Intrinsics.checkNotNull(interstitialAd2);
                if (!interstitialAd2.isAdInvalidated()) {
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
        // The earlier ad is destroyed before the field is replaced, so only the newest ad stays
        // live and reports to this listener.
        if (this.interstitialAd != null) {
            this.interstitialAd.destroy();
        }
        InterstitialAd interstitialAd = new InterstitialAd(activity, this.placementId);
        this.interstitialAd = interstitialAd;
        // Registering this object as the listener routes the load result into onAdLoaded or
        // onError below.
        interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(this).build());
    }

    public final void showAd(WeakReference<AdShowDelegate> weakReference) {
        Intrinsics.checkNotNullParameter(weakReference, "delegate");
        // When no ready ad exists, the failure is reported at once, inside this call, and the
        // given delegate is not stored.
        if (this.interstitialAd == null || !isAdReady()) {
            AdShowDelegate adShowDelegate = weakReference.get();
            if (adShowDelegate != null) {
                adShowDelegate.onAdShowFailed("The Interstitial ad wasn't ready yet.");
            }
        } else {
            this.showDelegate = weakReference;
            InterstitialAd interstitialAd = this.interstitialAd;
            Intrinsics.checkNotNull(interstitialAd);
            // This controller serves as the show config, since it implements
            // InterstitialShowAdConfig.
            interstitialAd.show(this);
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
        // Loading is cleared only after the delegate has been notified, so a delegate that calls
        // isLoading inside onAdLoaded still sees true.
        this.loading = false;
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        WeakReference<AdLoadDelegate> weakReference = this.loadDelegate;
        if (weakReference != null) {
            AdLoadDelegate adLoadDelegate = weakReference.get();
            if (adLoadDelegate != null) {
                // A null error and a null message both fall back to the fixed text, so the
                // delegate always receives a non-null string.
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
    public void onInterstitialDismissed(Ad ad) {
        WeakReference<AdShowDelegate> weakReference = this.showDelegate;
        if (weakReference != null) {
            AdShowDelegate adShowDelegate = weakReference.get();
            if (adShowDelegate != null) {
                adShowDelegate.onAdDismissed();
            }
        }
        // Released after dismissal so that the next showAd supplies its own delegate.
        this.showDelegate = null;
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
     * Nothing is forwarded on display; the delegate learns of the ad through onLoggingImpression
     * and onInterstitialDismissed.
     */
    @Override
    public void onInterstitialDisplayed(Ad ad) {
    }
}
