/*
 * Holds an immutable pair of a loading flag and a possibly null ad, with equality and hashing by
 * value; a change builds a new instance through copy, so holders swap the whole reference.
 */
package admob;

import java.util.Objects;

/**
 *  Container class to track the state of an ad, along with whether the ad is loading.
 */
public final class AdState<T> {
    public final boolean isLoading;
    public final T ad;

    public AdState(boolean isLoading, T ad) {
        this.isLoading = isLoading;
        this.ad = ad;
    }

    public final T getAd() {
        return this.ad;
    }

    public final boolean isLoading() {
        return this.isLoading;
    }

    /**
     * Reads neither current field, so keeping the existing ad means passing getAd() back in.
     */
    public final AdState<T> copy(boolean isLoading, T ad) {
        return new AdState<>(isLoading, ad);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AdState)) {
            return false;
        }
        AdState<?> other = (AdState<?>) o;
        if (isLoading != other.isLoading) {
            return false;
        }
        return Objects.equals(ad, other.ad);
    }

    @Override
    public int hashCode() {
        // For example, loading with a null ad hashes to 31, and not loading with a null ad hashes
        // to 0.
        int result = (isLoading ? 1 : 0) * 31;
        return result + (ad == null ? 0 : ad.hashCode());
    }

    @Override
    public String toString() {
        return "FullScreenAd(isLoading=" + isLoading + ", ad=" + ad + ")";
    }
}
