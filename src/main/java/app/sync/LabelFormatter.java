/*
 * Turns a category type identifier into a localized label line; any type outside the known set is
 * labelled as files.
 */
package app.sync;

import app.transfer2.CategoryList;

// Builds a "- " prefixed, localized label for a category type
public class LabelFormatter {
    /**
     * Null or empty input returns null, not a label. SMS and MMS each use their own type's
     * localized name. Any other unrecognised string falls back to the files label, so the result
     * is "- " followed by the localized files name.
     */
    public static String formatItem(String item) {
        if(item==null || item.isEmpty())
            return null;

        String separate = "- ";
        if (item.equals(CategoryList.contactsType)) {
            separate += CategoryList.getLocalizedName(item);
        } else if (item.equals(CategoryList.calendarsType)) {
            separate += CategoryList.getLocalizedName(item);
        } else if (item.equals(CategoryList.callLogType)) {
            separate += CategoryList.getLocalizedName(item);
        } else if (item.equals(CategoryList.smsType) || item.equals(CategoryList.mmsType)) {
            separate += CategoryList.getLocalizedName(item);
        } else if (item.equals(CategoryList.picturesType)) {
            separate += CategoryList.getLocalizedName(item);
        } else if (item.equals(CategoryList.videosType)) {
            separate += CategoryList.getLocalizedName(item);
        } else if (item.equals(CategoryList.audioType)) {
            separate += CategoryList.getLocalizedName(item);
        } else {
            separate += CategoryList.getLocalizedName(CategoryList.filesType);
        }

        return separate;
    }
}
