/*
 * Speed buckets set by bandwidth thresholds; UNKNOWN means not yet rated.
 */
package app.net;

public enum ConnectionQuality {
    POOR,
    MODERATE,
    GOOD,
    EXCELLENT,
    UNKNOWN
}
