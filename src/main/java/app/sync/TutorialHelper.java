package app.sync;

import android.view.View;

import com.zenvira.smartio.App;
import com.my.hi.data.transfer.client.R;

import g3.a_2;

public class TutorialHelper {
    public static int defaultDuration = 60;

    public static a_2 showTutorial(View view, String key, CharSequence text, int maxGlyphs) {
        return showTutorialScaled(view, key, text, maxGlyphs, true);
    }

    /**
     * Only scales when a transfer is running and enableScaling is true.
     */
    public static a_2 showTutorialScaled(View view, String key, CharSequence text, int maxGlyphs, boolean enableScaling) {
        if ((App.getInstance().isTransferring) && enableScaling) {
            // The compound assignment truncates back to int: 60 becomes 102.
            maxGlyphs *= 1.7;
        }
        a_2 builder = a_2.j(view, key, text)
                .m(R.color.tutorial_screen_color)
                .o(R.color.tutorial_screen_color)
                .r(R.color.tutorial_title_color)
                .f(R.color.tutorial_screen_color)
                .c(0.9f)
                .i(true)
                .s(false)
                .v(true)
                .q(maxGlyphs);
        return builder;
    }

    public static a_2 showTutorialDefault(View view, String key, String text) {
        // defaultDuration is what gets passed as maxGlyphs here.
        return showTutorial(view, key, text, defaultDuration);
    }
}
