/*
 * Defines the names of the transferable data categories, builds the category lists offered on each
 * platform, and converts a selection to and from two formats. The fixed strings act both as
 * identifiers and as text sent between devices. getLocalizedName turns them into display text. A
 * selection lives in the selected list. Both constructors fill it and then prune categories this
 * device cannot take. toBytes joins the list with "||" into UTF-8 bytes, and the byte-array
 * constructor splits them back apart. buildCategoryJson instead emits a JSON array of {"name":
 * category} objects, taken either from a fixed list or from the transfer manager's current
 * selection.
 */
package app.transfer2;

import android.os.Build;
import android.util.Log;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.my.hi.data.transfer.client.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.sync.BookmarkHelper;
import app.sync.CalendarHelper;

public class CategoryList {

    /**
     * These exact strings are what toBytes and buildCategoryJson write and what equals compares,
     * so changing a value changes the serialized form.
     */
    public static String smsType = "SMS";
    public static String mmsType = "MMS";
    public static String callLogType = "Call Logs";
    public static String contactsType = "Contacts";
    public static String calendarsType = "Calendars";
    public static String picturesType = "Pictures";
    public static String audioType = "Audio";
    public static String videosType = "Videos";
    public static String applicationsType = "Applications";
    public static String bookmarksType = "Bookmarks";
    public static String memosType = "Memos";
    public static String settingsType = "Settings";
    public static String whatsappBackupType = "WhatsApp Backup";
    public static String lineBackupType = "Line Backup";

    /**
     * Of the methods here, only getLocalizedName refers to pdfType through excelType.
     */
    public static String filesType = "Files";
    public static String pdfType = "PDF";
    public static String textFilesType = "Text Files";
    public static String wordType = "Word";
    public static String powerPointType = "PowerPoint";
    public static String excelType = "Excel";

    /**
     * separatorPattern is the same two bars escaped for String.split, which takes a regular
     * expression. A bare "||" would match the empty string and split between every character.
     */
    public static String separator = "||";
    public static String separatorPattern = "\\|\\|";

    /**
     * This is the live selection in insertion order. getSelected hands out this same list, and
     * toBytes mutates it.
     */
    public ArrayList<String> selected = new ArrayList<>();

    /**
     * Copies the array in order, keeping duplicates, then drops what removeUnsupported rejects.
     * select must be non-null.
     */
    public CategoryList(String[] select) {
        for (int i = 0; i < select.length; i++) {
            selected.add(select[i]);
        }
        removeUnsupported();
    }

    public static ArrayList<String> getBackupCategories() {
        ArrayList<String> result = new ArrayList<>();
        result.add(lineBackupType);
        result.add(whatsappBackupType);
        return result;
    }

    public static ArrayList<String> getAllCategories() {
        ArrayList<String> result = new ArrayList<>();

        result.add(contactsType);
        result.add(callLogType);
        result.add(calendarsType);
        result.add(smsType);
        result.add(mmsType);
        result.add(applicationsType);
        result.add(settingsType);
        result.add(bookmarksType);
        return result;
    }

    /**
     * Builds the list in display order. On QNX every guarded block is skipped, which leaves
     * Contacts, Pictures, Videos, Audio, Files and Applications. Elsewhere, Calendars also needs
     * CalendarHelper.isIcsOrNewer(), and Bookmarks needs BookmarkHelper.canReadBookmarks().
     */
    public static ArrayList<String> getAvailableCategories() {
        ArrayList<String> result = new ArrayList<>();

        result.add(contactsType);

        if(!AppUtils.isQnx()){
            if (CalendarHelper.isIcsOrNewer()) {
                result.add(calendarsType);
            }
        }

        result.add(picturesType);
        result.add(videosType);
        result.add(audioType);
        result.add(filesType);

        if(!AppUtils.isQnx()){
            result.add(whatsappBackupType);
            result.add(lineBackupType);
        }

        result.add(applicationsType);

        if(!AppUtils.isQnx()){
            if (BookmarkHelper.canReadBookmarks()) {
                result.add(bookmarksType);
            }
            result.add(memosType);
            result.add(settingsType);
        }

        return result;
    }

    public static ArrayList<String> getMediaCategories() {
        ArrayList<String> result = new ArrayList<>();
        result.add(audioType);
        result.add(picturesType);
        result.add(videosType);
        result.add(memosType);
        result.add(filesType);
        return result;
    }

    /**
     * With selectMode true, lists all fifteen categories in a fixed order. Otherwise it reads the
     * selection held by the transfer manager's peers object. Each name becomes one object, so
     * [Contacts, Pictures] yields [{"name":"Contacts"},{"name":"Pictures"}].
     */
    public static String buildCategoryJson(boolean selectMode) {

        ArrayList<String> fileCategory = new ArrayList<>();
        JSONArray peersArray = new JSONArray();

        if (selectMode) {
            fileCategory.add(contactsType);
            fileCategory.add(calendarsType);
            fileCategory.add(smsType);
            fileCategory.add(mmsType);
            fileCategory.add(picturesType);
            fileCategory.add(videosType);
            fileCategory.add(audioType);
            fileCategory.add(applicationsType);
            fileCategory.add(bookmarksType);
            fileCategory.add(whatsappBackupType);
            fileCategory.add(lineBackupType);
            fileCategory.add(callLogType);
            fileCategory.add(filesType);
            fileCategory.add(memosType);
            fileCategory.add(settingsType);
        } else {
            // The loop below only reads this list and never changes it.
            fileCategory = TransferManager.getInstance().getJsonPeers().getSelected();
        }

        for (int i = 0; i < fileCategory.size(); i++) {
            try {
                JSONObject data = new JSONObject();
                data.put("name", fileCategory.get(i));
                peersArray.put(data);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        Log.v("response1", "" + peersArray.toString());
        return peersArray.toString();
    }

    /**
     * Returns the app's string resource for a known category. Any other value comes back
     * unchanged, including null, because each check calls equals on the constant rather than on
     * type.
     */
    public static String getLocalizedName(String type) {
        if (smsType.equals(type)) {
            return App.getInstance().getString(R.string.sms);
        }
        if (mmsType.equals(type)) {
            return App.getInstance().getString(R.string.mms);
        }
        if (callLogType.equals(type)) {
            return App.getInstance().getString(R.string.call_logs);
        }
        if (contactsType.equals(type)) {
            return App.getInstance().getString(R.string.contacts);
        }
        if (calendarsType.equals(type)) {
            return App.getInstance().getString(R.string.calendars);
        }
        if (picturesType.equals(type)) {
            return App.getInstance().getString(R.string.pictures);
        }
        if (audioType.equals(type)) {
            return App.getInstance().getString(R.string.audio);
        }
        if (videosType.equals(type)) {
            return App.getInstance().getString(R.string.videos);
        }
        if (applicationsType.equals(type)) {
            return App.getInstance().getString(R.string.applications);
        }
        if (bookmarksType.equals(type)) {
            return App.getInstance().getString(R.string.bookmarks);
        }
        if (memosType.equals(type)) {
            return App.getInstance().getString(R.string.memos);
        }
        if (settingsType.equals(type)) {
            return App.getInstance().getString(R.string.settings);
        }
        if (whatsappBackupType.equals(type)) {
            return App.getInstance().getString(R.string.whatsapp_backup);
        }
        if (lineBackupType.equals(type)) {
            return App.getInstance().getString(R.string.line_backup);
        }
        if (filesType.equals(type)) {
            return App.getInstance().getString(R.string.files);
        }
        if (pdfType.equals(type)) {
            return App.getInstance().getString(R.string.pdf);
        }
        if (textFilesType.equals(type)) {
            return App.getInstance().getString(R.string.text_files);
        }
        if (wordType.equals(type)) {
            return App.getInstance().getString(R.string.word);
        }
        if (powerPointType.equals(type)) {
            return App.getInstance().getString(R.string.powerpoint);
        }
        if (excelType.equals(type)) {
            return App.getInstance().getString(R.string.excel);
        }
        return type;
    }

    /**
     * True for Contacts, Pictures, Audio, Videos, Applications and both chat backups. Calendars
     * counts only when requiresCalendarPermission holds, and Bookmarks only below API 23. category
     * must be non-null, since the first test calls equals on it.
     */
    public static boolean isSpecialCategory(String category) {
        return category.equals(contactsType) ||
                requiresCalendarPermission(category) ||
                category.equals(picturesType) ||
                category.equals(audioType) ||
                category.equals(videosType) ||
                (category.equals(bookmarksType) && Build.VERSION.SDK_INT < 23) ||
                category.equals(applicationsType) ||
                category.equals(whatsappBackupType) ||
                category.equals(lineBackupType);
    }

    public static boolean isSmsOrMms(String category) {
        return category.equals(smsType) || category.equals(mmsType);
    }

    /**
     * False on QNX. Elsewhere it is true only for Calendars when CalendarHelper.isIcsOrNewer()
     * holds, the same condition under which getAvailableCategories offers Calendars.
     */
    public static boolean requiresCalendarPermission(String category) {
        return !(AppUtils.isQnx()) &&
                category.equals(calendarsType) && CalendarHelper.isIcsOrNewer();
    }

    /**
     * Leaves the list untouched on QNX. Otherwise it drops Calendars when isIcsOrNewer() is false.
     * List.remove(Object) removes only the first match, so a duplicated Calendars entry keeps one
     * copy.
     */
    public void removeUnsupported() {
        if(AppUtils.isQnx()) return;
        if (selected.contains(calendarsType) && !CalendarHelper.isIcsOrNewer()) {
            selected.remove(calendarsType);
        }
    }

    public ArrayList<String> getSelected() {
        return selected;
    }

    /**
     * Strips SMS, MMS and Call Logs from selected itself, so the instance no longer holds them
     * after this call. It then joins the rest, so [Contacts, SMS, Pictures] becomes the UTF-8
     * bytes of Contacts||Pictures.
     */
    public byte[] toBytes() {
        removeUnsupported();
        byte[] result = null;
        StringBuilder builder = new StringBuilder("");
        if(selected.contains(smsType)) selected.remove(smsType);
        if(selected.contains(mmsType)) selected.remove(mmsType);
        if(selected.contains(callLogType)) selected.remove(callLogType);
        for (int i = 0; i < selected.size(); i++) {
            if (i != 0) builder.append(separator);
            builder.append(selected.get(i));
        }
        try {
            // Every Java platform must support UTF-8, so the catch, which would leave result null,
            // is not expected to run.
            result = builder.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Inverse of toBytes: decodes UTF-8, splits on the escaped separator, then prunes.
     * Contacts||Pictures gives [Contacts, Pictures]. split drops trailing empty pieces, so
     * Contacts|| gives just [Contacts]. buffer must be non-null.
     */
    public CategoryList(byte[] buffer) {
        try {
            String category = new String(buffer, "UTF-8");
            String[] split = category.split(separatorPattern);
            for (int i = 0; i < split.length; i++) {
                selected.add(split[i]);
            }
            removeUnsupported();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
