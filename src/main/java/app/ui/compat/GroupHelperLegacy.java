package app.ui.compat;

import android.view.ViewGroup;

/**
 * Below API 18 a ViewGroup has no overlay: the helper only keeps the group.
 */
public class GroupHelperLegacy implements GroupHelper {
    public final ViewGroup group;

    public GroupHelperLegacy(ViewGroup group) {
        this.group = group;
    }

    public static GroupHelper create(ViewGroup group) {
        return new GroupHelperLegacy(group);
    }
}
