/*
 * STAND-IN for the outside SDKs' one-shot start-up that InAppActivity runs when it is created (not part of this
 * build). It lets the screen start; run does nothing.
 */
package startup;

public final class StartupTasks {
    public static void run() {
    }
}
