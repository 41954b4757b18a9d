/*
 * Builds TapTarget highlights for views with fixed colours, a shadow, tinting and cancelling
 * disabled, and returns the configured target instead of showing it. showTutorialDefault and
 * showTutorial pass their values down to showTutorialScaled.
 */
package app.sync;

import android.view.View;

import com.zenvira.smartio.App;
import com.my.hi.data.transfer.client.R;

import com.getkeepsafe.taptargetview.TapTarget;

public class TutorialHelper {
    public static int defaultDuration = 60;

    public static TapTarget showTutorial(View view, String key, CharSequence text, int maxGlyphs) {
        return showTutorialScaled(view, key, text, maxGlyphs, true);
    }

    public static TapTarget showTutorialScaled(View view, String key, CharSequence text, int maxGlyphs, boolean enableScaling) {
        if ((App.getInstance().isTransferring) && enableScaling) {
            // While a transfer is running and scaling is on, the value grows by a factor of 1.7;
            // the compound assignment truncates to int, so the default 60 becomes 102.
            maxGlyphs *= 1.7;
        }
        TapTarget builder = TapTarget.forView(view, key, text)
                .outerCircleColor(R.color.tutorial_screen_color)
                .dimColor(R.color.tutorial_screen_color)
                .textColor(R.color.tutorial_title_color)
                .targetCircleColor(R.color.tutorial_title_color)
                .outerCircleAlpha(0.9f)
                .drawShadow(true)
                .cancelable(false)
                .tintTarget(true)
                .targetRadius(maxGlyphs);
        // The possibly scaled maxGlyphs becomes the target radius.
        return builder;
    }

    public static TapTarget showTutorialDefault(View view, String key, String text) {
        return showTutorial(view, key, text, defaultDuration);
    }
}
