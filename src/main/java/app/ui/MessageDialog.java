/*
 * Builds a plain Dialog from the custom_dialogbox layout with a title, a scrolling description and
 * up to two buttons, all hidden at first. Each setter fills in one part and makes it visible, so
 * only the parts a caller sets appear. A button set without a listener just dismisses the dialog.
 * dismiss is guarded so it does nothing once an owning Activity is destroyed or the dialog is not
 * showing.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.my.hi.data.transfer.client.R;

import androidx.core.content.ContextCompat;

public class MessageDialog extends Dialog {

    public AppCompatTextView titleView;
    public AppCompatTextView descriptionView;
    public AppCompatButton positiveButton;
    public AppCompatButton negativeButton;

    public Context context;

    public MessageDialog(Context context) {
        super(context);
        initViews(context);
    }

    private void onPositiveClick(View view) {
        dismiss();
    }

    private void onNegativeClick(View view) {
        dismiss();
    }

    public final void initViews(Context context) {
        this.context = context;

        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Colour 0 is fully transparent, so only the layout's own background is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_dialogbox, null);
        setContentView(layout);

        titleView = (AppCompatTextView) layout.findViewById(R.id.title);
        descriptionView = (AppCompatTextView) layout.findViewById(R.id.description);
        descriptionView.setMovementMethod(new ScrollingMovementMethod());
        positiveButton = (AppCompatButton) layout.findViewById(R.id.positiveButton);
        negativeButton = (AppCompatButton) layout.findViewById(R.id.negativeButton);

        // hide all by default
        titleView.setVisibility(View.GONE);
        descriptionView.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);

        // The title starts in the success colour until setErrorStyle(true) is called.
        setErrorStyle(false);
    }

    @Override
    public void dismiss() {
        // Skips dismissal once an owning Activity is destroyed. Non-Activity contexts never take
        // this early return.
        if (context instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && ((Activity) context).isDestroyed()) {
            return;
        }

        // Dismissing a dialog that is not showing is skipped.
        if (isShowing()) {
            super.dismiss();
        }
    }

    public void setDescription(int stringResId) {
        setDescriptionText(context.getString(stringResId));
    }

    public void setDescriptionText(String message) {
        // Views are bound in the constructor, so this check only matters if the field is replaced.
        if (descriptionView != null) {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(message);
        }
    }

    public void setPositiveButton(int stringResId) {
        // Passing null gives the button the default action of dismissing the dialog.
        setPositiveButtonText(context.getString(stringResId), null);
    }

    public void setPositiveButton(int stringResId, View.OnClickListener onClickListener) {
        setPositiveButtonText(context.getString(stringResId), onClickListener);
    }

    @Override
    public boolean isShowing() {
        return super.isShowing();
    }

    public void setPositiveButtonText(String text, final View.OnClickListener listener) {
        positiveButton.setText(text);
        // A supplied listener replaces the default dismiss, so it must dismiss the dialog itself
        // if that is wanted.
        positiveButton.setOnClickListener(listener != null ? listener : (view -> onPositiveClick(view)));
        positiveButton.setVisibility(View.VISIBLE);
    }

    public void setErrorStyle(boolean error) {
        // Only the title colour changes; the error and success colours come from resources, read
        // through ContextCompat from API 23.
        if (error) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.popup_title_error));
            } else {
                titleView.setTextColor(context.getResources().getColor(R.color.popup_title_error));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.popup_title_success));
            } else {
                titleView.setTextColor(context.getResources().getColor(R.color.popup_title_success));
            }
        }
    }

    /**
     * Behaves the same as setPositiveButton(int).
     */
    public void setPositiveButtonDefault(int stringResId) {
        setPositiveButtonText(context.getString(stringResId), null);
    }

    public void setNegativeButton(int stringResId, View.OnClickListener onClickListener) {
        setNegativeButtonText(context.getString(stringResId), onClickListener);
    }

    public void setNegativeButtonText(String text, final View.OnClickListener listener) {
        negativeButton.setText(text);
        negativeButton.setOnClickListener(listener != null ? listener : (view -> onNegativeClick(view)));
        negativeButton.setVisibility(View.VISIBLE);
    }

    public void setTitleText(String message) {
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(message);
        }
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
    }

    @Override
    public void setTitle(int titleId) {
        // Routes the platform title setter to the custom title view, which also makes it visible.
        setTitleText(context.getString(titleId));
    }

    @Override
    public void show() {
        super.show();
    }
}
