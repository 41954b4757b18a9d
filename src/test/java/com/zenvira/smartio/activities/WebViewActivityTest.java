package com.zenvira.smartio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.my.hi.data.transfer.client.R;
import com.zenvira.smartio.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A web link opens in the phone's browser and the screen closes. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void theDrawersPrivacyRowOpensThePrivacyPageInTheBrowserAndTheScreenCloses() {
        // the screen's start-up closes the app's last dialog: one an earlier test left belongs to a window gone
        AppUtils.replaceDialog(RuntimeEnvironment.getApplication(), null);
        TypeSelectionActivity home = Robolectric.buildActivity(TypeSelectionActivity.class).setup().get();
        shadowOf(home).clearNextStartedActivities();
        ListView drawer = home.findViewById(R.id.left_drawer);
        // row 0 is the drawer's header, row 2 the privacy policy (隐私政策)
        drawer.performItemClick(null, 2, 2);
        Intent link = shadowOf(home).getNextStartedActivity();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, link).create().get();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://docs.qq.com/doc/p/624be8eca6d1e51047fb14d14d664172d73c5798"), opened.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAUrlTheScreenClosesAndOpensNothing() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).create().get();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
