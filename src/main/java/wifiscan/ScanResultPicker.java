package wifiscan;

import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Chooses a ScanResult from a list of scan results.
 */
public interface ScanResultPicker {
    ScanResult pickNetwork(List<ScanResult> scanResults);
}
