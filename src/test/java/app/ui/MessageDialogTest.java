package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageDialogTest {

    @Test
    public void dialogShowsWhatWasSetAndItsButtonDismissesIt() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitleText("No connection");
        dialog.setDescriptionText("Join the same Wi-Fi");
        dialog.setPositiveButtonText("OK", null);
        dialog.show();

        assertEquals(View.VISIBLE, dialog.titleView.getVisibility());
        assertEquals("No connection", dialog.titleView.getText().toString());
        assertEquals(View.GONE, dialog.negativeButton.getVisibility());

        dialog.positiveButton.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void fragmentReportsTheClickedButtonUnderTheRequestKey() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        final Bundle[] result = new Bundle[1];
        activity.getSupportFragmentManager().setFragmentResultListener("requestKey", activity,
                (key, bundle) -> result[0] = bundle);

        Bundle args = new Bundle();
        args.putString("request", "requestKey");
        args.putString("title", "Update available");
        args.putString("positive", "Update");
        args.putString("negative", "Later");
        args.putString("PositiveRequest", "posUpdateReq");
        args.putString("NegativeRequest", "negUpdateReq");
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), "message");
        activity.getSupportFragmentManager().executePendingTransactions();

        assertEquals("Later", fragment.negativeButton.getText().toString());
        fragment.negativeButton.performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(result[0].containsKey("negUpdateReq"));
        assertFalse(result[0].containsKey("posUpdateReq"));
    }
}
