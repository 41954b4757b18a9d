/*
 * Reads and writes rows of the system browser bookmarks provider. getBookmarks queries bookmark
 * rows into BookmarkModel objects and trims them to a limit, toContentValues builds the matching
 * row values, and canReadBookmarks tells whether the provider can be used on this device.
 */
package app.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.models.BookmarkModel;

import java.util.ArrayList;

public class BookmarkHelper {
    public static final Uri BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");

    public static ArrayList<BookmarkModel> getBookmarks(int maxCount) {
        ArrayList<BookmarkModel> bookmarks = new ArrayList<>();
        String[] projection = {"title", "url", "_id"};
        // Only rows flagged as bookmarks are read; toContentValues sets the same flag, so rows
        // built from it match this query.
        String selection = "bookmark = 1";
        String[] selectionArgs = null;
        Cursor cursor = null;
        try {
            String title, url, id;
            ContentResolver contentResolver = App.getContext().getContentResolver();
            cursor = contentResolver.query(BOOKMARKS_URI, projection, selection, selectionArgs, null);
            // Any failure, including a null cursor, lands in the catch, and the method returns the
            // rows collected so far, possibly none.
            cursor.moveToFirst();
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                while (!cursor.isAfterLast()) {
                    title = cursor.getString(cursor.getColumnIndex("title"));
                    url = cursor.getString(cursor.getColumnIndex("url"));
                    id = cursor.getString(cursor.getColumnIndex("_id"));
                    bookmarks.add(new BookmarkModel(id, title, url));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor on both the normal and the failing path.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // A maxCount of zero or less means no limit; otherwise the tail is dropped, so 10 rows
        // with maxCount 3 keep the first 3 in cursor order.
        if (maxCount > 0) {
            while (bookmarks.size() > maxCount)
                bookmarks.remove(bookmarks.size() - 1);
        }

        return bookmarks;
    }

    public static ContentValues toContentValues(BookmarkModel data) {
        // column values for a bookmark row
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", data.getTitle());
        contentValues.put("url", data.getUrl());
        contentValues.put("bookmark", 1);
        contentValues.put("date", 0);

        return contentValues;
    }

    public static boolean canReadBookmarks() {
        // On API 23 and later this returns false without probing the provider, because the &&
        // short-circuits.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                && AppUtils.isProviderAvailable(BOOKMARKS_URI);
    }
}
