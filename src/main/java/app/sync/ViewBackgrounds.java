/*
 * Sets a view's background from a resource id: either a color resolved through the context's
 * resources or a drawable loaded through ContextCompat.
 */
package app.sync;

import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

public class ViewBackgrounds {
    public static void setBackgroundColorRes(Context context, View view, int colorRes) {
        view.setBackgroundColor(context.getResources().getColor(colorRes));
    }

    public static void setBackgroundDrawableRes(Context context, View view, int drawableRes) {
        view.setBackground(ContextCompat.getDrawable(context, drawableRes));
    }
}
