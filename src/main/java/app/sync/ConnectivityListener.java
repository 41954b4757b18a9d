/*
 * Callback that receives the boolean result of a ConnectivityCheckTask run.
 */
package app.sync;

public interface ConnectivityListener {
    void onConnectivityChecked(boolean connectable);
}
