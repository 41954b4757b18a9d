/*
 * Reads one named column of the cursor's current row as text, giving an empty string on any
 * failure.
 */
package app.sync;

import android.database.Cursor;

public class CursorUtils {

    public static String getColumnString(Cursor cursor, String columnName) {
        try {
            return cursor.getString(cursor.getColumnIndex(columnName));
        } catch (Exception e) {
            return "";
        }
    }

}
