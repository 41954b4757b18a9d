/*
 * Keeps one shared running average of measured transfer speed in kbit/s and sorts it into a
 * ConnectionQuality bucket, telling a listener on the callback executor when the bucket changes.
 * recordSample drops samples that are too small or too slow, and folds the rest into an
 * incremental mean. Quality is rated at the fifth sample, or at the second while still UNKNOWN.
 * After the fifth sample the average and count reset, so each rating covers a window of at most
 * five samples. The static accessors let the posted Runnable read quality and bandwidth when it
 * runs, not when it was posted.
 */
package app.net;

import a2.BandwidthListener;
import y1.AppExecutors;

public class BandwidthMonitor {

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * monitor.
     */
    public static volatile BandwidthMonitor instance = null;
    /**
     * May be null; it is read on the callback thread without the monitor lock.
     */
    public BandwidthListener listener;
    /**
     * Mean of the current window's samples in kbit/s, truncated to an int on each update.
     */
    public int averageBandwidth;
    public ConnectionQuality quality;
    /**
     * Number of samples in the current window, from 0 to 5; it is reset to 0 when it reaches 5.
     */
    public int sampleCount;
    /**
     * Average at the moment of the last rating; this is the value reported to the listener.
     */
    public int lastBandwidth;

    public BandwidthMonitor() {
        this.quality = ConnectionQuality.UNKNOWN;
        this.averageBandwidth = 0;
        this.sampleCount = 0;
        this.lastBandwidth = 0;
    }

    /**
     * Static accessors through which the anonymous Runnable reads fields at run time.
     */
    public static ConnectionQuality qualityOf(BandwidthMonitor bandwidthMonitor) {
        return bandwidthMonitor.quality;
    }

    public static int lastBandwidthOf(BandwidthMonitor bandwidthMonitor) {
        return bandwidthMonitor.lastBandwidth;
    }

    public static BandwidthListener listenerOf(BandwidthMonitor bandwidthMonitor) {
        return bandwidthMonitor.listener;
    }

    public static BandwidthMonitor getInstance() {
        if (instance == null) {
            Class<BandwidthMonitor> cls = BandwidthMonitor.class;
            synchronized (cls) {
                if (instance == null) {
                    instance = new BandwidthMonitor();
                }
            }
        }
        return instance;
    }

    public void setListener(BandwidthListener bandwidthListener) {
        this.listener = bandwidthListener;
    }

    /**
     * Synchronized so that two samples cannot interleave the read-modify-write of the mean.
     * Example: 40000 bytes in 100 ms gives 400 bytes/ms, times 8, which is 3200 kbit/s.
     */
    public synchronized void recordSample(long totalBytes, long elapsedMs) {
        int newCount;
        if (elapsedMs != 0) {
            // Transfers under 20000 bytes are ignored, as are zero-duration ones, which would
            // divide by zero.
            if (totalBytes >= 20000) {
                double bytes = totalBytes;
                double millis = elapsedMs;
                Double.isNaN(millis);
                Double.isNaN(bytes);
                // Bytes per millisecond times eight gives kbit/s
                double sampleKbps = ((bytes * 1.0d) / millis) * 8.0d;
                // Samples under 10 kbit/s are discarded and do not count toward the window.
                if (sampleKbps >= 10.0d) {
                    int average = this.averageBandwidth;
                    int count = this.sampleCount;
                    // Average times count rebuilds the window's sum. Example: average 300 over 2
                    // samples plus a 600 sample gives (600 + 600) / 3 = 400.
                    double weightedSum = average * count;
                    Double.isNaN(weightedSum);
                    Double.isNaN(sampleKbps);
                    double total = weightedSum + sampleKbps;
                    newCount = count + 1;
                    double divisor = newCount;
                    Double.isNaN(divisor);

                    this.averageBandwidth = (int) (total / divisor);
                    this.sampleCount = newCount;

                    // Rates at the fifth sample, or early at the second while quality is still
                    // UNKNOWN so a first rating comes sooner. The second-sample rating does not
                    // reset the window.
                    if (newCount == 5 || (this.quality == ConnectionQuality.UNKNOWN && newCount == 2)) {
                        ConnectionQuality previousQuality = this.quality;
                        int bandwidth = this.averageBandwidth;
                        this.lastBandwidth = bandwidth;
                        // Thresholds in kbit/s: under 150 is POOR, under 550 MODERATE, under 2000
                        // GOOD, otherwise EXCELLENT. A non-positive average gives UNKNOWN.
                        if (bandwidth > 0) {
                            if (bandwidth < 150) {
                                this.quality = ConnectionQuality.POOR;
                            } else if (bandwidth < 550) {
                                this.quality = ConnectionQuality.MODERATE;
                            } else if (bandwidth < 2000) {
                                this.quality = ConnectionQuality.GOOD;
                            } else if (bandwidth >= 2000) {
                                this.quality = ConnectionQuality.EXCELLENT;
                            }
                        } else {
                            this.quality = ConnectionQuality.UNKNOWN;
                        }
                        // Only a full five-sample window starts over; the count stays at 2 after
                        // an early rating.
                        if (this.sampleCount == 5) {
                            this.averageBandwidth = 0;
                            this.sampleCount = 0;
                        }
                        // No callback is posted when the bucket is unchanged or nobody is
                        // listening.
                        if (this.quality == previousQuality || this.listener == null) {
                            return;
                        }
                        // The listener is fetched again inside run because it may be cleared after
                        // posting. Quality and bandwidth are read then too, so a later sample can
                        // change what gets reported.
                        AppExecutors.getInstance().getExecutors().callbackExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                BandwidthListener currentListener = listenerOf(BandwidthMonitor.this);
                                if (currentListener == null) {
                                    return;
                                }
                                currentListener.onQualityChange(qualityOf(BandwidthMonitor.this), lastBandwidthOf(BandwidthMonitor.this));
                            }
                        });
                    }
                }
            }
        }
    }
}
