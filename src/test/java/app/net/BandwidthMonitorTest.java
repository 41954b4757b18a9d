package app.net;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BandwidthMonitorTest {

    @Test
    public void listenerHearsTheQualityBucketOnTheMainThread() {
        BandwidthMonitor monitor = new BandwidthMonitor();
        final List<String> heard = new ArrayList<>();
        monitor.setListener((quality, bandwidth) -> heard.add(quality + " " + bandwidth));

        // 100000 bytes in 400 ms = 2000 kbit/s; the first estimate comes after two samples
        monitor.recordSample(100000, 400);
        monitor.recordSample(100000, 400);
        ShadowLooper.idleMainLooper();

        assertEquals(ConnectionQuality.EXCELLENT, monitor.quality);
        assertEquals(1, heard.size());
        assertEquals("EXCELLENT 2000", heard.get(0));
    }
}
