/*
 * Sets a typeface from the app's font assets on views. getFontPath turns an integer font type into
 * an asset path. applyFont walks a view tree and sets that typeface on the text widgets it
 * recognises, and applyFontToBox does the same for one CheckBox. Both read assets through
 * App.getContext(), so that context must exist before either is called.
 */
package app.sync;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;

import com.zenvira.smartio.App;

public class FontHelper {
    /**
     * Does nothing for null. A ViewGroup is not styled itself; instead the method calls itself for
     * every child, so one call on a layout's root covers the whole layout. Every matched view gets
     * its own Typeface, created freshly from the asset.
     */
    public static void applyFont(View view, int fontType) {
        if(view == null) return;
        String fonPath = getFontPath(fontType);
        Context context = App.getContext();
        try {
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    // Each recursive call has its own try block, so an exception on one child is
                    // printed there and the loop still goes on with its siblings.
                    applyFont(child, fontType);
                }
            } else if (view instanceof EditText) {
                ((EditText) view).setTypeface(Typeface.createFromAsset(context.getAssets(), fonPath));
            } else if (view instanceof Button) {
                ((Button) view).setTypeface(Typeface.createFromAsset(context.getAssets(), fonPath));
            } else if (view instanceof TextView) {
                ((TextView) view).setTypeface(Typeface.createFromAsset(context.getAssets(), fonPath));
            } else if (view instanceof SwitchCompat) {
                ((SwitchCompat) view).setTypeface(Typeface.createFromAsset(context.getAssets(), fonPath));
            } else if (view instanceof androidx.appcompat.widget.AppCompatEditText) {
                ((AppCompatEditText) view).setTypeface(Typeface.createFromAsset(context.getAssets(), fonPath));
            } else if (view instanceof Spinner) {
                ((AppCompatEditText) view).setTypeface(Typeface.createFromAsset(context.getAssets(), fonPath));
            }else if ((view instanceof androidx.appcompat.widget.AppCompatButton)) {
                ((AppCompatEditText) view).setTypeface(Typeface.createFromAsset(context.getAssets(), fonPath));
            }else if ((view instanceof android.widget.CheckBox)) {
                ((android.widget.CheckBox) view).setTypeface(Typeface.createFromAsset(context.getAssets(), fonPath));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike applyFont, there is no null check and no catch here, so a null view or an asset that
     * cannot be loaded throws to the caller.
     */
    public static void applyFontToBox(CheckBox view, int fontType) {
        String fonPath = getFontPath(fontType);
        Context context = App.getContext();
        ((android.widget.CheckBox) view).setTypeface(Typeface.createFromAsset(context.getAssets(), fonPath));
    }

    /**
     * Example: type 2 gives the Bold asset and 9 the Ultralight one, while 0, 3 or -1 fall through
     * to the Regular path set below.
     */
    public static String getFontPath(int fontType) {
        String fonPath = "font/SFCompactDisplay-Regular.otf";

        // any other font type keeps the regular font
        switch (fontType) {

            case 2:
                fonPath = "font/SFCompactDisplay-Bold.otf";
                break;
            case 4:
                fonPath = "font/SFCompactDisplay-Light.otf";
                break;
            case 5:
                fonPath = "font/SFCompactDisplay-Medium.otf";
                break;
            case 8:
                fonPath = "font/SFCompactDisplay-Thin.otf";
                break;
            case 9:
                fonPath = "font/SFCompactDisplay-Ultralight.otf";
                break;

            default:
                break;
        }
        return fonPath;
    }
}
