/*
 * Static helpers that build and show AlertDialogs on a given Activity. Two chains of overloads
 * narrow from convenience forms to one worker each. showMessage goes through showMessageWithOk and
 * showMessageWithButtonRes to showMessageWithButton. showConfirmDialogOk goes through
 * showConfirmDialogRes to showConfirmDialog. Each step fills in the OK resource or turns a
 * resource id into a string with activity.getString. Only showErrorDialog checks whether the
 * activity is finishing before it shows anything.
 */
package app.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenvira.smartio.App;
import com.my.hi.data.transfer.client.R;

public class Dialogs {
    /**
     * Title, message and both button texts are string resource ids. belowBtnText becomes the
     * positive button and topBtnText the negative one. Not cancelable, so only a button press
     * closes it.
     */
    public static void showResDialog(Activity activity, int title, int message, int belowBtnText, DialogInterface.OnClickListener belowBtnListener, int topBtnText, DialogInterface.OnClickListener topBtnListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(belowBtnText, belowBtnListener);
        builder.setNegativeButton(topBtnText, topBtnListener);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Returns the builder without showing it, so the caller adds buttons and must call show
     * itself.
     */
    public static AlertDialog.Builder createDialogBuilder(Activity context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        return builder;
    }

    /**
     * A null error, or one with no message, falls back to the generic error string. With
     * finishAfterOk set, pressing OK also finishes the activity.
     */
    public static void showErrorDialog(final Activity activity, Error error, final boolean finishAfterOk) {
        // Nothing is shown for an activity that is already finishing.
        if (! activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.error);
            String message = error != null && error.getMessage() != null ? error.getMessage() : App.getResString(R.string.an_error_occurred);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (finishAfterOk) {
                        activity.finish();
                    }

                }
            });
            if (! activity.isFinishing()) {
                builder.show();
            }
        }
    }

    /**
     * The OK button gets a listener that does nothing, so pressing it only closes the dialog.
     */
    public static void showMessage(Activity activity, String title, String message) {
        showMessageWithOk(activity, title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Resolves the button label from a resource id, then delegates to the string form.
     */
    public static void showMessageWithButtonRes(Activity activity, String title, String message, int buttonTitleRes, DialogInterface.OnClickListener listener) {
        showMessageWithButton(activity, title, message, activity.getString(buttonTitleRes), listener);
    }

    public static void showMessageWithOk(Activity activity, String title, String message, DialogInterface.OnClickListener listener) {
        showMessageWithButtonRes(activity, title, message, R.string.ok, listener);
    }

    /**
     * A null listener is swapped for a no-op, so the positive button is always wired. The dialog
     * keeps the builder's default cancelable setting.
     */
    public static void showMessageWithButton(Activity activity, String title, String message, String buttonTitle, DialogInterface.OnClickListener listener) {
        if (listener == null) {
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(buttonTitle, listener);
        builder.show();
    }

    /**
     * Both listeners are passed on unchanged and may be null. The dialog is cancelable by default.
     */
    public static void showTwoButtonDialog(Activity activity, String title, String message, String yesTitle, String noTitle, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(yesTitle, yesListener);
        builder.setNegativeButton(noTitle, noListener);
        builder.show();
    }

    /**
     * Like showMessageWithButtonRes, except the caller chooses whether back or an outside touch
     * can dismiss the dialog.
     */
    public static void showConfirmDialogRes(Activity activity, boolean cancelable, String title, String message, int buttonTitleRes, DialogInterface.OnClickListener listener) {
        showConfirmDialog(activity, cancelable, title, message, activity.getString(buttonTitleRes), listener);
    }

    public static void showConfirmDialogOk(Activity activity, boolean cancelable, String title, String message, DialogInterface.OnClickListener listener) {
        showConfirmDialogRes(activity, cancelable, title, message, R.string.ok, listener);
    }

    /**
     * Same as showMessageWithButton, except it sets cancelable from the argument.
     */
    public static void showConfirmDialog(Activity activity, boolean cancelable, String title, String message, String buttonTitle, DialogInterface.OnClickListener listener) {
        if (listener == null) {
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(buttonTitle, listener);
        builder.setCancelable(cancelable);
        builder.show();
    }
}
