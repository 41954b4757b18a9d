package com.zenvira.smartio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A web link opens in the phone's browser and the screen closes. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void aLinkOpensInTheBrowserAndTheScreenCloses() {
        Intent link = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("title", "FAQ").putExtra("url", "https://example.org/faq.html");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, link).create().get();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.org/faq.html"), opened.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAUrlTheScreenClosesAndOpensNothing() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).create().get();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
