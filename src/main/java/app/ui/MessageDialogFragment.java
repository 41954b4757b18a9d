/*
 * Shows the custom_dialogbox layout as a DialogFragment and reports which button was pressed
 * through the Fragment Result API. onCreateView binds the four views and hides all of them, then
 * onViewCreated calls readArguments, which reads the result keys and texts from the arguments and
 * reveals only the parts whose text is present. A button press dismisses the dialog and publishes
 * a bundle under requestKey whose only key is the positive or negative request key. The views must
 * be bound before readArguments and the keys before any click, or Intrinsics throws.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentKt;

import com.my.hi.data.transfer.client.R;

import androidx.core.os.BundleKt;

import kotlin.TuplesKt;

import kotlin.jvm.internal.Intrinsics;

import androidx.core.content.ContextCompat;

public final class MessageDialogFragment extends DialogFragment {

    /**
     * Key under which the result is published; set in readArguments.
     */
    public String requestKey;

    /**
     * Used as the bundle key when the positive button is pressed.
     */
    public String positiveRequestKey;

    public String negativeRequestKey;

    public AppCompatTextView title;

    public AppCompatTextView description;

    public AppCompatButton positiveButton;

    public AppCompatButton negativeButton;

    /**
     * Static and given the fragment explicitly; throws if readArguments has not set
     * positiveRequestKey yet.
     */
    public static final void onPositiveClick(MessageDialogFragment fragment, View it) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        String resultKey = fragment.positiveRequestKey;
        if (resultKey == null) {
            Intrinsics.throwUninitializedPropertyAccessException("positiveRequestKey");
            resultKey = null;
        }
        fragment.sendResult(resultKey);
    }

    public static final void onNegativeClick(MessageDialogFragment fragment, View it) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        String resultKey = fragment.negativeRequestKey;
        if (resultKey == null) {
            Intrinsics.throwUninitializedPropertyAccessException("negativeRequestKey");
            resultKey = null;
        }
        fragment.sendResult(resultKey);
    }

    /**
     * Dismisses first, then publishes. With the default arguments a positive press sends under
     * "request" the bundle {"PositiveRequest": ""}, so a listener tells the buttons apart by which
     * key the bundle contains.
     */
    public final void sendResult(String resultKey) {
        this.dismiss();
        String key = this.requestKey;
        if (key == null) {
            Intrinsics.throwUninitializedPropertyAccessException("requestKey");
            key = null;
        }
        FragmentKt.setFragmentResult(this, key, BundleKt.bundleOf(TuplesKt.to(resultKey, "")));
    }

    /**
     * Selects the error or success colour for the title, read through ContextCompat from API 23;
     * throws if the title view is not bound yet.
     */
    public final void applyErrorStyle(boolean error) {
        int colorRes;
        Context context = requireContext();
        if (Build.VERSION.SDK_INT >= 23)
            colorRes = ContextCompat.getColor(context, error ? R.color.popup_title_error : R.color.popup_title_success);
        else
            colorRes = context.getResources().getColor(error ? R.color.popup_title_error : R.color.popup_title_success);
        AppCompatTextView titleView = this.title;
        if (titleView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("title");
            titleView = null;
        }
        titleView.setTextColor(colorRes);
    }

    /**
     * Needs the views bound in onCreateView; requireArguments throws when the fragment has no
     * arguments.
     */
    public final void readArguments() {
        // When a key is absent, its argument name doubles as the default, e.g. "request".
        String string = requireArguments().getString("request", "request");
        Intrinsics.checkNotNullExpressionValue(string, "requireArguments().getSt\u2026g(RequestKey, RequestKey)");
        this.requestKey = string;
        String string2 = requireArguments().getString("PositiveRequest", "PositiveRequest");
        Intrinsics.checkNotNullExpressionValue(string2, "requireArguments().getSt\u2026tKey, PositiveRequestKey)");
        this.positiveRequestKey = string2;
        String string3 = requireArguments().getString("NegativeRequest", "NegativeRequest");
        Intrinsics.checkNotNullExpressionValue(string3, "requireArguments().getSt\u2026tKey, NegativeRequestKey)");
        this.negativeRequestKey = string3;
        AppCompatTextView appCompatTextView = this.title;
        Button button = null;
        if (appCompatTextView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("title");
            appCompatTextView  = null;
        }
        // A missing title leaves the view hidden as onCreateView set it.
        MessageDialogFragment.this.bindText(appCompatTextView, requireArguments().getString("title", null));
        AppCompatTextView appCompatTextView2 = this.description;
        if (appCompatTextView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("description");
            appCompatTextView2 = null;
        }
        MessageDialogFragment.this.bindText(appCompatTextView2, requireArguments().getString("description", null));
        AppCompatButton positive = this.positiveButton;
        if (positive == null) {
            Intrinsics.throwUninitializedPropertyAccessException("positive");
            positive = null;
        }
        MessageDialogFragment.this.bindButton(positive, requireArguments().getString("positive", null));
        AppCompatButton negative = this.negativeButton;
        if (negative == null) {
            Intrinsics.throwUninitializedPropertyAccessException("negative");
            negative = null;
        }
        MessageDialogFragment.this.bindButton(negative, requireArguments().getString("negative", null));
        // Without an "error" argument the title gets the success colour.
        MessageDialogFragment.this.applyErrorStyle(requireArguments().getBoolean("error", false));
        Button positiveTarget = this.positiveButton;
        if (positiveTarget == null) {
            Intrinsics.throwUninitializedPropertyAccessException("positive");
            positiveTarget = null;
        }
        // Listeners are attached even to buttons that stay hidden.
        positiveTarget.setOnClickListener(view -> onPositiveClick(MessageDialogFragment.this, view));
        Button negativeTarget = this.negativeButton;
        if (negativeTarget == null) {
            Intrinsics.throwUninitializedPropertyAccessException("negative");
        } else {
            button = negativeTarget;
        }
        button.setOnClickListener(view -> onNegativeClick(MessageDialogFragment.this, view));
    }

    /**
     * Null text leaves the button's visibility unchanged, which is GONE after onCreateView.
     */
    public final void bindButton(AppCompatButton button, String text) {
        if (text != null) {
            button.setText(text);
            button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same rule as bindButton for text views: only non-null text reveals the view.
     */
    public final void bindText(TextView view, String text) {
        if (text != null) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Takes the platform dialog and only adjusts its window.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Intrinsics.checkNotNullExpressionValue(dialog, "super.onCreateDialog(savedInstanceState)");
        Window window = dialog.getWindow();
        if (window != null) {
            // Feature 1 is Window.FEATURE_NO_TITLE, requested before any content is set.
            window.requestFeature(1);
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        View layout = inflater.inflate(R.layout.custom_dialogbox, container, false);
        View findViewById = layout.findViewById(R.id.title);
        Intrinsics.checkNotNullExpressionValue(findViewById, "layout.findViewById(R.id.title)");
        this.title = (AppCompatTextView) findViewById;
        View findViewById2 = layout.findViewById(R.id.description);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "layout.findViewById(R.id.description)");
        this.description = (AppCompatTextView) findViewById2;
        View findViewById3 = layout.findViewById(R.id.positiveButton);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "layout.findViewById(R.id.positiveButton)");
        this.positiveButton = (AppCompatButton) findViewById3;
        View findViewById4 = layout.findViewById(R.id.negativeButton);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "layout.findViewById(R.id.negativeButton)");
        this.negativeButton = (AppCompatButton) findViewById4;
        AppCompatTextView appCompatTextView = this.description;
        Button button = null;
        if (appCompatTextView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("description");
            appCompatTextView = null;
        }
        // Lets a long description scroll inside its view.
        appCompatTextView.setMovementMethod(new ScrollingMovementMethod());
        AppCompatTextView appCompatTextView2 = this.title;
        if (appCompatTextView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("title");
            appCompatTextView2 = null;
        }
        // Every part starts hidden; readArguments reveals those that have text.
        appCompatTextView2.setVisibility(View.GONE);
        AppCompatTextView appCompatTextView3 = this.description;
        if (appCompatTextView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("description");
            appCompatTextView3 = null;
        }
        appCompatTextView3.setVisibility(View.GONE);
        Button button2 = this.positiveButton;
        if (button2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("positive");
            button2 = null;
        }
        button2.setVisibility(View.GONE);
        Button button3 = this.negativeButton;
        if (button3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("negative");
        } else {
            button = button3;
        }
        button.setVisibility(View.GONE);
        Intrinsics.checkNotNullExpressionValue(layout, "layout");
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has bound the views that readArguments needs.
        readArguments();
    }
}
