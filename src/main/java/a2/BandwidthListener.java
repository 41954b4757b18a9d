package a2;

import app.net.ConnectionQuality;

/**
 * Hears BandwidthMonitor's quality bucket changes, with the average bandwidth in kbit/s.
 */
public interface BandwidthListener {
    void onQualityChange(ConnectionQuality quality, int bandwidth);
}
