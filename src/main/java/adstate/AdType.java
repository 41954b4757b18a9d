/*
 * Ad kinds; allTypes returns a new array of all three in declaration order.
 */
package adstate;

public enum AdType {
    REWARDED,
    INTERSTITIAL,
    NONE;

    public static final AdType[] allTypes() {
        return new AdType[]{REWARDED, INTERSTITIAL, NONE};
    }
}
