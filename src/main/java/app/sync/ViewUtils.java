/*
 * View helpers: a selected or plain background for category boxes, an icon chosen by category type
 * name, and a background setter that picks the drawable API by SDK level. Drawables are resolved
 * through App's context.
 */
package app.sync;

import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvira.smartio.App;
import com.my.hi.data.transfer.client.R;

import app.transfer2.CategoryList;
import androidx.core.content.ContextCompat;

public class ViewUtils {
    public static void resetView(View view) {
    }

    public static void setCategoryBoxSelected(LinearLayout button, boolean checked) {
        // A null box is ignored.
        if (button == null) {
            return;
        }
        // checked picks the selected drawable; otherwise the plain box drawable is used.
        setBackgroundRes(button, checked ? R.drawable.bg_categorybox_selected : R.drawable.bg_categorybox);
    }

    /**
     * Type names are compared, ignoring case, against CategoryList constants and the literals
     * Other and customExtension in a fixed order, and the first match sets the icon.
     */
    public static void setFileTypeIcon(String type, ImageView icon) {
        // A null type leaves the icon's visibility and image unchanged.
        if (type != null) {
            // The icon is made visible before matching, so an icon hidden earlier reappears for
            // any known type.
            icon.setVisibility(View.VISIBLE);
            if (type.equalsIgnoreCase(CategoryList.contactsType)) {
                icon.setImageResource(R.drawable.ic_contacts);
                return;
            }
            if (type.equalsIgnoreCase(CategoryList.calendarsType)) {
                icon.setImageResource(R.drawable.ic_calendar);
                return;
            }
            if (type.equalsIgnoreCase(CategoryList.picturesType)) {
                icon.setImageResource(R.drawable.ic_picture);
                return;
            }
            if (type.equalsIgnoreCase(CategoryList.videosType)) {
                icon.setImageResource(R.drawable.ic_videos);
                return;
            }
            if (type.equalsIgnoreCase(CategoryList.applicationsType)) {
                icon.setImageResource(R.drawable.ic_app);
                return;
            }
            if (type.equalsIgnoreCase(CategoryList.audioType)) {
                icon.setImageResource(R.drawable.ic_audio);
                return;
            }
            if (type.equalsIgnoreCase(CategoryList.callLogType)) {
                icon.setImageResource(R.drawable.ic_call);
                return;
            }
            if (type.equalsIgnoreCase(CategoryList.bookmarksType)) {
                icon.setImageResource(R.drawable.ic_bookmark);
                return;
            }
            if (type.equalsIgnoreCase(CategoryList.whatsappBackupType)) {
                icon.setImageResource(R.drawable.ic_whatsap);
                return;
            }
            if (type.equalsIgnoreCase(CategoryList.lineBackupType)) {
                icon.setImageResource(R.drawable.ic_line);
                return;
            }
            if (type.equalsIgnoreCase(CategoryList.memosType)) {
                icon.setImageResource(R.drawable.ic_memo);
                return;
            }
            if (type.equalsIgnoreCase(CategoryList.filesType)) {
                icon.setImageResource(R.drawable.ic_files);
                return;
            }
            if (type.equalsIgnoreCase(CategoryList.pdfType)) {
                icon.setImageResource(R.drawable.ic_pdf);
                return;
            }
            if (type.equalsIgnoreCase(CategoryList.textFilesType)) {
                icon.setImageResource(R.drawable.ic_text);
                return;
            }
            if (type.equalsIgnoreCase(CategoryList.wordType)) {
                icon.setImageResource(R.drawable.ic_word);
                return;
            }
            if (type.equalsIgnoreCase(CategoryList.powerPointType)) {
                icon.setImageResource(R.drawable.ic_ppp);
                return;
            }
            if (type.equalsIgnoreCase(CategoryList.excelType)) {
                icon.setImageResource(R.drawable.ic_excel);
                return;
            }
            if (type.equalsIgnoreCase("Other")) {
                icon.setImageResource(R.drawable.ic_add);
                return;
            }
            if (type.equalsIgnoreCase("customExtension")) {
                icon.setImageResource(R.drawable.ic_other_extension);
            } else if (type.equalsIgnoreCase(CategoryList.settingsType)) {
                icon.setImageResource(R.drawable.ic_settings);
            } else {
                icon.setVisibility(View.INVISIBLE);
            }
        }
    }

    public static void setBackgroundRes(View view, int id) {
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable with
        // the same ContextCompat drawable.
        if (Build.VERSION.SDK_INT < 16) {
            view.setBackgroundDrawable(ContextCompat.getDrawable(App.getContext(), id));
        } else {
            view.setBackground(ContextCompat.getDrawable(App.getContext(), id));
        }
    }
}
