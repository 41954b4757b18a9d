package app.ui.compat;

import android.view.ViewGroup;

/**
 * Below API 18 layout cannot be suppressed: when suppression ends, the skipped layout pass is
 * requested.
 */
public class LayoutSuppressorLegacy {

    public static void suppressLayout(ViewGroup group, boolean suppress) {
        if (!suppress) {
            group.requestLayout();
        }
    }
}
