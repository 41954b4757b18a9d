package app.ui.compat;

import android.view.ViewGroup;
import android.view.ViewGroupOverlay;

/**
 * API 18+: the group's own ViewGroupOverlay.
 */
public class GroupHelperApi18 implements GroupHelper {
    public final ViewGroupOverlay overlay;

    public GroupHelperApi18(ViewGroup group) {
        this.overlay = group.getOverlay();
    }
}
