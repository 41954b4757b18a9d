/*
 * Button that sets its typeface from a font asset chosen by an integer attribute in the view's
 * XML. Both attribute-set constructors read the first entry of the CustomFontTextView styleable,
 * turn it into an asset path through getFontPath, and load that font from the app's assets.
 */
package com.zenvira.smartio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import com.my.hi.data.transfer.client.R;

public class CustomTextButton extends Button {

    /**
     * Built from code with no attributes, the button keeps its default typeface.
     */
    public CustomTextButton(Context context) {
        super(context);
    }

    public CustomTextButton(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        applyFont(context, attributeSet);
    }

    public CustomTextButton(Context context, AttributeSet attributeSet, int defStyleAttr){
        super(context, attributeSet, defStyleAttr);
        applyFont(context, attributeSet);
    }

    public final void applyFont(Context context, AttributeSet attributeSet){
        TypedArray arr = context.obtainStyledAttributes(attributeSet, R.styleable.CustomFontTextView);
        // Index 0 is the first attribute of the styleable; when the XML omits it the type defaults
        // to 1, the regular font.
        int fontType = arr.getInteger(0, 1);
        Log.v("ButtonFont", "fontType = " + fontType);
        this.setTypeface(Typeface.createFromAsset(context.getAssets(), getFontPath(fontType)));

        // Recycling hands the TypedArray back to the shared pool, so it must not be read after
        // this line.
        arr.recycle();
    }

    /**
     * This method returns a font path which matches with
     * the font type given to this view
     *
     * @param type
     * @return String
     */
    public final String getFontPath(int type){
        // Types 3 and 6 and any value outside 1 to 9 keep the regular path set here; for example
        // type 2 gives the bold file and type 6 gives the regular one.
        String font = "font/SFCompactDisplay-Regular.otf";
        switch(type){
            case 1:
                font = "font/SFCompactDisplay-Regular.otf";
                break;
            case 2:
                font = "font/SFCompactDisplay-Bold.otf";
                break;
            case 3:
                break;
            case 4:
                font = "font/SFCompactDisplay-Light.otf";
                break;
            case 5:
                font = "font/SFCompactDisplay-Medium.otf";
                break;
            case 6:
                break;
            case 7:
                font = "font/SFCompactDisplay-Semibold.otf";
                break;
            case 8:
                font = "font/SFCompactDisplay-Thin.otf";
                break;
            case 9:
                font = "font/SFCompactDisplay-Ultralight.otf";
                break;
            default:
                break;
        }

        return font;
    }

}
