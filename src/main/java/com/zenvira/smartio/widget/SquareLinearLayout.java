/*
 * LinearLayout that measures itself as a square by giving the width spec for both dimensions.
 */
package com.zenvira.smartio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

/** always sets layout's width and height the same. */
public class SquareLinearLayout extends LinearLayout{


    public SquareLinearLayout(Context context)
    {
        super(context);
    }

    public SquareLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SquareLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        Log.v("Layout_Size", "width = " + widthMeasureSpec);
        Log.v("Layout_Size", "height = " + heightMeasureSpec);
        // The incoming height spec is ignored, so the height gets the same mode and size as the
        // width; for example, a spec of exactly 300 px wide yields a height of 300 px.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
