/*
 * Callbacks DiscoveryAgent raises for found and removed peers, the scan's end and the bridge's web
 * response.
 */
package app.transfer2;

public interface DiscoveryListener
{
    void onWebResponse(final int code, final String msg, final Boolean success, final Error error);

    void onPeerFound(String ip, String name);

    void onScanFinished();

    void onPeerRemoved(final String ip, final String name);
}
