/*
 * Shows a file-type selection grid in a focusable PopupWindow sized from the screen and an
 * anchor's top margin, and lets the user add a file extension. showPopup inflates the views, posts
 * the shared contactStore adapter onto the grid, and chooses between a permission message and the
 * grid. A global layout listener on the anchor shrinks the popup while the soft keyboard is up.
 * The flags showing and closing are shared by both close paths, so the popup is torn down once and
 * showContent acts only while it is shown.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.zenvira.smartio.App;
import com.my.hi.data.transfer.client.R;

import app.adapters.FileGridAdapter;
import app.sync.PermissionUtils;

public class FileSelectionPopup implements AdapterView.OnItemClickListener, View.OnClickListener, FileGridAdapter.SelectAllListener {
    public Activity activity;
    public PopupWindow popupWindow;
    public LinearLayout inputLayout;
    public EditText extensionInput;
    public RelativeLayout messageView;
    public RelativeLayout contentView;
    public GridView gridView;

    /**
     * Set true at the start of showPopup and false in dismissPopup; showContent does nothing while
     * it is false.
     */
    public boolean showing;

    public int popupWidth;

    public int popupHeight;

    public View anchorView;

    /**
     * Reset to false in showPopup; set by the first close path so that a second one returns at
     * once.
     */
    public boolean closing;

    public PopupCallback callback;

    public interface PopupCallback {
        void onPopupDismissed();
        void onExtensionAdded();
    }

    public FileSelectionPopup(Activity parent, PopupCallback callback) {
        activity = parent;
        this.callback = callback;

        LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // Registers with the shared store so it calls onSelectAll here; a later instance replaces
        // this one as the listener.
        App.getInstance().contactStore.selectAllListener = this;
    }

    private void bindAdapter() {
        gridView.setAdapter(App.getInstance().contactStore);
    }

    private void onDoneClick(View view) {
        if (closing) {
            return;
        }

        closing = true;

        // removeLayoutListener reads anchorView, so it has to run before anchorView is cleared.
        removeLayoutListener();

        anchorView = null;

        // Only this close path notifies the callback; a dismissal that reaches dismissPopup alone
        // does not.
        callback.onPopupDismissed();

        if (popupWindow != null) {
            // Dismissing fires the OnDismissListener set in showPopup, which runs dismissPopup;
            // that clears showing and returns because closing is already true.
            popupWindow.dismiss();
        }

        popupWindow = null;

    }

    private void onDismiss() {
        dismissPopup();
    }

    public ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (anchorView == null) {
                return;
            }

            Rect visibleFrame = new Rect();
            anchorView.getWindowVisibleDisplayFrame(visibleFrame);
            View rootView = anchorView.getRootView();
            // Height of the window hidden below the visible frame, which grows when the keyboard
            // covers part of it.
            int heightDiff = rootView.getHeight() - visibleFrame.bottom;

            if (popupWindow != null) {
                // With a root height of 2340 the threshold is 351; a popupHeight of 1820 then
                // shrinks to (int)(1820 * 0.70) = 1274.
                if (heightDiff > rootView.getHeight() * 0.15d) { //if keyboard shown
                    //shrink Extension dialog when keyboard shown
                    popupWindow.update(popupWidth, (int) (popupHeight * 0.70d));
                } else {
                    popupWindow.update(popupWidth, popupHeight);
                }
            }
        }
    };

    @Override
    public void onSelectAll() {
        inputLayout.setVisibility(View.VISIBLE);
        extensionInput.requestFocus();
    }

    public final void dismissPopup() {
        showing = false;
        // showing is cleared before this check, so a second call still marks the popup hidden.
        if (closing) {
            return;
        }

        closing = true;

        removeLayoutListener();

        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        popupWindow = null;
    }

    public final void removeLayoutListener() {
        // JELLY_BEAN renamed the removal method; older versions only have
        // removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            anchorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } else {
            anchorView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
    }

    public PopupWindow showPopup(View anchor, int marginTop) {
        showing = true;

        // inflate the layout of the popup window
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_file_selection, null, false);

        closing = false;

        Button btnDone = (AppCompatButton) popupView.findViewById(R.id.btnDone);

        ProgressBar progressBar;

        TextView msgLabel;

        messageView = (RelativeLayout) popupView.findViewById(R.id.initView);

        contentView = (RelativeLayout) popupView.findViewById(R.id.contentView);

        progressBar = (ProgressBar) popupView.findViewById(R.id.progress_file_loading);

        msgLabel = (AppCompatTextView) popupView.findViewById(R.id.msgLabel);

        gridView = (GridView) popupView.findViewById(R.id.fileCapabilitiesGridView);

        gridView.setOnItemClickListener(this);

        inputLayout = (LinearLayout) popupView.findViewById(R.id.r1_inputLayout);
        extensionInput = (EditText) popupView.findViewById(R.id.inputExtension);
        ((AppCompatButton) popupView.findViewById(R.id.btnAdd)).setOnClickListener(this);

        // The adapter is attached through workerHandler, so the grid can still lack it when
        // showContent runs below.
        App.getInstance().workerHandler.post(() -> bindAdapter());

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int screenWidth = size.x;
        int screenHeight = size.y;
        // gap kept between the popup and the area it is shown in
        int offset = (int) (marginTop * 0.035F);
        // With a 1080 px wide screen the width is 1080 - (int)129.6 = 951.
        popupWidth = screenWidth - ((int) (screenWidth * 0.12f));
        // With marginTop 2000: offset = (int)70.0 = 70, height = 2000 - (110 + 70) = 1820.
        popupHeight = marginTop - ((int) (marginTop * 0.055F) + offset);
        popupWindow = new PopupWindow(popupView, popupWidth, popupHeight, true);
        popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.bg_popup));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);

        anchorView = anchor;

        anchor.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // On a 2340 px tall screen with marginTop 2000 and offset 70, the popup top sits at y =
        // 2340 - 2000 + 70 = 410.
        popupWindow.showAtLocation(anchor, Gravity.TOP, 0, screenHeight - marginTop + offset);

        // the done button
        btnDone.setOnClickListener(view -> onDoneClick(view));

        // From Android R the all-files permission is checked instead of the read permission.
        final String readStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                Manifest.permission.MANAGE_EXTERNAL_STORAGE :
                Manifest.permission.READ_EXTERNAL_STORAGE;
        // Without the permission the message view shows the permission-denied text and the spinner
        // is hidden; with it the grid is shown.
        if (!PermissionUtils.isPermissionGranted(activity, readStorage)) {

            showContent(true);
            progressBar.setVisibility(View.GONE);
            msgLabel.setVisibility(View.VISIBLE);
            msgLabel.setText(activity.getString(R.string.permission_denied));
        } else {
            showContent(false);
        }

        popupWindow.setOnDismissListener(() -> onDismiss());

        return popupWindow;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }
    public void showContent(boolean showInitView) {
        if (showing == false) {
            return;
        }

        // true shows the message view and hides the grid; false does the reverse.
        if (showInitView == true) {
            messageView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);

            // Refreshes the store only once it is bound, since bindAdapter runs later through the
            // handler.
            if (gridView.getAdapter() != null) {
                App.getInstance().contactStore.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnAdd) {
            String extension = extensionInput.getText().toString();
            if (!TextUtils.isEmpty(extension)) {

                // Trimming and dropping one leading dot turn " .pdf " into "pdf".
                extension = extension.trim();
                if (extension.startsWith(".")) {
                    extension = extension.substring(1);
                }

                // When the store refuses the extension, the typed text and the input row are left
                // in place.
                if (!App.getInstance().contactStore.addExtension(extension)) {
                    return;
                }

                extensionInput.setText("");
                callback.onExtensionAdded();

                inputLayout.setVisibility(View.GONE);
            }
        }
    }
}
