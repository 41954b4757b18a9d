/*
 * Builds and shows MessageDialog instances on an Activity. showError shows an error dialog and can
 * finish the activity on dismissal. In the other chain, showMessageById resolves string ids,
 * showOkDialog supplies the OK label, and showDialog sets up and shows the dialog. Each path gets
 * its dialog from AppUtils.replaceDialog first.
 */
package app.sync;

import android.app.Activity;
import android.view.View;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.my.hi.data.transfer.client.R;

import app.ui.MessageDialog;

public class DialogHelper {
    public static void showError(Activity context, Error error, boolean finishOnDismiss) {
        // A finishing activity gets no dialog at all.
        if (context.isFinishing()) {
            return;
        }
        MessageDialog dialog = AppUtils.replaceDialog(context, null);
        dialog.setErrorStyle(true);
        dialog.setTitle(R.string.error);
        // Falls back to the generic error string when error or its message is null.
        dialog.setDescriptionText(error != null && error.getMessage() != null ? error.getMessage() : App.getResString(R.string.an_error_occurred));
        dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The dialog is always dismissed, and the activity finishes only when
                // finishOnDismiss was set.
                if (finishOnDismiss) {
                    context.finish();
                }
            }
        });
        // The finishing state is tested a second time, right before show.
        if (!context.isFinishing()) {
            dialog.show();
        }
    }

    public static void showMessageById(Activity context, int titleId, int messageId, boolean isError) {
        showOkDialog(context, context.getString(titleId), context.getString(messageId), isError);
    }

    public static void showDialog(Activity context, String title, String message, String positiveButton, View.OnClickListener listener, boolean isError) {
        MessageDialog dialog = AppUtils.replaceDialog(context, null);
        dialog.setTitleText(title);
        dialog.setDescriptionText(message);
        dialog.setErrorStyle(isError);
        // A null listener, as passed by showOkDialog, is handed on unchanged, so the button's
        // behaviour then rests with MessageDialog.
        dialog.setPositiveButtonText(positiveButton, listener);
        dialog.show();
    }

    public static void showOkDialog(Activity context, String title, String message, boolean isError) {
        showDialog(context, title, message, context.getString(R.string.ok), null, isError);
    }
}
