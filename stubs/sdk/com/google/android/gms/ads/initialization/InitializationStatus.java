// Stand-in for the Google Mobile Ads SDK (play-services-ads): not served here.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
