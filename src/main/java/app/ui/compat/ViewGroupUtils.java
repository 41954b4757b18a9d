/*
 * Gives callers one entry point for ViewGroup operations whose availability depends on the Android
 * API level. Each method checks Build.VERSION.SDK_INT and calls the platform method directly on
 * newer releases. On older releases it falls back to reflection, a compat call or a legacy helper.
 * The result of the reflective lookup and any failure of suppressLayout are stored in static
 * fields, so later calls skip the probing.
 */
package app.ui.compat;

import android.os.Build;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
Wrapper for ViewGroup helper methods.
Using the android methods if detected, else using custom reflection.
 */
public class ViewGroupUtils {

    /**
     * Filled in by the first reflective lookup and left null if that lookup fails, which makes
     * getChildDrawingOrder return the index unchanged.
     */
    public static Method childDrawingOrderMethod;
    /**
     * Set after the first lookup attempt whether or not it succeeded, so a missing method is not
     * searched for again.
     */
    public static boolean reflectionChecked;

    /**
     * Starts true and turns false for good the first time suppressLayout throws NoSuchMethodError.
     */
    public static boolean suppressLayoutSupported = true;

    /**
     * @see ViewGroup#getChildDrawingOrder(int)
     */
    public static int getChildDrawingOrder(ViewGroup viewGroup, int index) {
        if (Build.VERSION.SDK_INT >= 29) {
            return viewGroup.getChildDrawingOrder(index);
        }

        if (!reflectionChecked) {
            try {
                // Below API 29 the two-int form is looked up; it takes the child count and then
                // the index.
                childDrawingOrderMethod = ViewGroup.class.getDeclaredMethod(
                        "getChildDrawingOrder", new Class[]{int.class, int.class});

                // getDeclaredMethod can return a non-public method, so access is opened before any
                // invoke.
                childDrawingOrderMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                //Nothing we can do here
            }
            reflectionChecked = true;
        }

        if (childDrawingOrderMethod != null) {
            try {
                // Passes the current child count followed by the requested index, matching the
                // int, int signature found above.
                return (int) childDrawingOrderMethod.invoke(viewGroup, viewGroup.getChildCount(), index);
            } catch (IllegalAccessException | InvocationTargetException e) {
                //Nothing we can do here
            }
        }

        // Fallback when the method is unavailable or the call fails: drawing order equals child
        // order, so index 3 maps to 3.
        return index;
    }

    public static GroupHelper getGroupHelper(ViewGroup group){
        // API 18 and up get GroupHelperApi18; older releases get whatever GroupHelperLegacy.create
        // returns.
        if (Build.VERSION.SDK_INT >= 18) {
            return new GroupHelperApi18(group);
        }else{
            return GroupHelperLegacy.create(group);
        }
    }

    public static void suppressLayoutCompat(ViewGroup group, boolean suppress) {
        if (suppressLayoutSupported) {
            try {
                // If the method is absent at runtime, the NoSuchMethodError is caught and later
                // calls become no-ops.
                group.suppressLayout(suppress);
            } catch (NoSuchMethodError e) {
                suppressLayoutSupported = false;
            }
        }
    }

    public static void suppressLayout(ViewGroup view, boolean suppress) {
        // API 29 and up call the method directly, 18 to 28 use the guarded compat call, and older
        // releases use LayoutSuppressorLegacy.
        if (Build.VERSION.SDK_INT >= 29) {
            view.suppressLayout(suppress);
        } else if (Build.VERSION.SDK_INT >= 18) {
            suppressLayoutCompat(view, suppress);
        } else {
            LayoutSuppressorLegacy.suppressLayout(view, suppress);
        }
    }

}
