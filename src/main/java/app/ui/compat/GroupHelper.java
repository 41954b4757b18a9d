package app.ui.compat;

/**
 * Overlay access for a ViewGroup, as picked by ViewGroupUtils.getGroupHelper for the API level.
 */
public interface GroupHelper {
}
