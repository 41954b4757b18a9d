package com.zenvira.smartio.widget;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.util.AttributeSet;

import com.my.hi.data.transfer.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomTextViewTest {

    /** Views inflated with a fontType read their typeface from the app's font assets. */
    @Test
    public void fontTypeLoadsTheFontAsset() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fontType, "2").build();
        CustomTextView view = new CustomTextView(RuntimeEnvironment.getApplication(), attrs);
        assertNotNull(view.getTypeface());
    }
}
