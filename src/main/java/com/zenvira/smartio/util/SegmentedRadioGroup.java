/*
 * Radio group that, once inflated from XML, gives its children left, middle and right segment
 * backgrounds so they draw as one joined bar. A single child gets a standalone button background
 * instead.
 */
package com.zenvira.smartio.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import com.my.hi.data.transfer.client.R;

public class SegmentedRadioGroup extends RadioGroup {

    public SegmentedRadioGroup (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SegmentedRadioGroup (Context context) {
        super(context);
    }

    /**
     * Sets the background drawable on each child of this RadioGroup
     */
    public final void applySegmentBackgrounds() {
        int count = super.getChildCount();
        // With two children the middle loop runs zero times, so only left and right are set; with
        // four children, indices 1 and 2 get the middle background. With no children nothing
        // changes.
        if (count > 1) {
            super.getChildAt(0).setBackgroundResource(R.drawable.segment_radio_left);
            for (int i = 1; i < (count - 1); i++) {
                super.getChildAt(i).setBackgroundResource(R.drawable.segment_radio_middle);
            }
            super.getChildAt(count - 1).setBackgroundResource(R.drawable.segment_radio_right);
        }
        else if (count == 1) {
            super.getChildAt(0).setBackgroundResource(R.drawable.segment_button);
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        applySegmentBackgrounds();
    }
}
