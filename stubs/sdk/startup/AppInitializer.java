/*
 * STAND-IN for the start-up of the outside SDKs that the app initialises first thing in App.onCreate (analytics and
 * crash reporting services, not part of this build). It lets App's start run; init does nothing.
 */
package startup;

import android.content.Context;

public final class AppInitializer {
    public static final AppInitializer instance = new AppInitializer();

    public void init(Context context) {
    }
}
