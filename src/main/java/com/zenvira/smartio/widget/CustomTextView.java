/*
 * TextView that loads its typeface from a font asset selected by an integer XML attribute, using
 * the same type-to-path mapping as CustomTextButton.
 */
package com.zenvira.smartio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.my.hi.data.transfer.client.R;

public class CustomTextView extends TextView {

    /**
     * With no attribute set, no font is read and the default typeface stays.
     */
    public CustomTextView(Context context)
    {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attributeSet)
    {
        // Delegates to the three-argument constructor with a default style of 0, and that
        // constructor also reads the font attribute.
        this(context, attributeSet, 0);
        applyFont(context, attributeSet);
    }

    public CustomTextView(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);
        applyFont(context, attributeSet);
    }

    public final void applyFont(Context context, AttributeSet attributeSet){
        TypedArray arr = context.obtainStyledAttributes(attributeSet, R.styleable.CustomFontTextView);
        // Attribute index 0 is read with a default of 1, so a view that does not set it gets the
        // regular font.
        int fontType = arr.getInteger(0, 1);
        this.setTypeface(Typeface.createFromAsset(context.getAssets(), getFontPath(fontType)));

        // The TypedArray goes back to the pool here and must not be used afterwards.
        arr.recycle();
    }

    /**
     * This method returns a font path which matches with
     * the font type given to this view
     *
     * @param type
     * @return String
     */
    public static String getFontPath(int type){
        // Because this method is static, the mapping works without a view instance. Types 3 and 6
        // and values outside 1 to 9 fall through to the regular font set here.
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
