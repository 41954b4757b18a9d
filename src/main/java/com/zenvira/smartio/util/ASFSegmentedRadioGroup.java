package com.zenvira.smartio.util;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.my.hi.data.transfer.client.R;

/**
 * RadioGroup that styles itself and every child button as one segmented control once it has been
 * inflated from layout.
 */
public class ASFSegmentedRadioGroup extends RadioGroup {

    public ASFSegmentedRadioGroup (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ASFSegmentedRadioGroup (Context context) {
        super(context);
    }

    /**
     * Sets background and padding for the group of buttons, and the background for the child buttons
     */
    public final void applySegmentedStyle() {
        // setBackground exists only from API 16; older versions need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16)
            setBackground(getResources().getDrawable(R.drawable.asf_segmented_group_background));
        else
            setBackgroundDrawable(getResources().getDrawable(R.drawable.asf_segmented_group_background));
        // setPadding takes raw pixels, so this padding does not scale with screen density.
        setPadding(16, 0, 16, 0);

        int count = super.getChildCount();
        RadioButton button;
        for (int i = 0; i < count; i++) {
            // Every child must be a RadioButton, or this cast throws ClassCastException.
            button = (RadioButton) super.getChildAt(i);
            button.setBackgroundResource(R.drawable.asf_segment_radio);
            button.setPadding(8, 0, 8, 0);
        }
    }

    /**
     * Searches children of this group for the RadioButton that has a tag matching the given object
     * @param tag
     * @return The tagged RadioButton, or null if not found
     */
    public RadioButton findButtonByTag(Object tag) {
        int count = super.getChildCount();
        RadioButton button;
        RadioButton taggedButton = null;
        for (int i = 0; i < count; i++) {
            button = (RadioButton)super.getChildAt(i);
            // Untagged buttons are skipped and the first equal tag wins, so a null argument never
            // matches.
            if (button.getTag()!= null && button.getTag().equals(tag)) {
                taggedButton = button;
                break;
            }
        }
        return taggedButton;
    }

    public RadioButton getSelectedItem() {
        // Returns null when nothing is checked.
        return (RadioButton)findViewById(getCheckedRadioButtonId());
    }

    /**
     * Only buttons present at inflation get styled; buttons added later need another
     * applySegmentedStyle call.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        applySegmentedStyle();
    }
}
