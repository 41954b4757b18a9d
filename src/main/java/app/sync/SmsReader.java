/*
 * Reads SMS data from the system SMS content provider. Static helpers count messages and delete
 * through the conversations uri, while an instance loads message ids and then looks up single
 * messages by position. loadIds fills smsIds, count reports its size, and getSms(index) queries
 * the provider for that id's address, body, read, date and type. Every provider read first checks
 * isSmsAvailable, which returns false, so counts come back 0, loadIds adds nothing and getSms
 * returns null.
 */
package app.sync;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.models.SMS;

import java.util.ArrayList;

public class SmsReader {
    public static String smsUri = "content://sms/";
    public static String conversationsUri = "content://sms/conversations/";

    // SMS access is always reported as unavailable
    public static boolean isSmsAvailable() {
        return false;
    }

    /**
     * Counts rows by querying only the _id column. With forInitial the count is capped at 2, so 10
     * messages give 2.
     */
    public static long countSms(boolean forInitial) {
        if (!isSmsAvailable()) {
            return 0;
        }
        long count = 0;
        Uri kURI = Uri.parse(smsUri);
        Cursor cursor = null;
        ContentResolver cr = App.getContext().getContentResolver();
        try {
            cursor = cr.query(kURI, new String[]{"_id"}, null, null, null);
            if (cursor != null) {
                count += cursor.getCount();
                cursor.close();
            }
            if (forInitial) {
                count = Math.min(count, 2);
            }
        } catch (Exception e) {
            // the count read so far is returned
        } finally {
            // Closes the cursor when the query succeeded but an exception was thrown before the
            // close inside the try block.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Deletes through the conversations uri with "-1" appended, with null selection and arguments,
     * and only when AppUtils.isUnsupported accepts the conversations uri.
     */
    public static void deleteConversations() {
        if (AppUtils.isUnsupported(conversationsUri)) {
            Uri conversations = Uri.parse(conversationsUri + "-1");
            ContentResolver contentResolver = App.getContext().getContentResolver();
            contentResolver.delete(conversations, null, null);
        }
    }

    /**
     * Ids in the provider's query order. loadIds appends without clearing, so calling it twice
     * duplicates the entries.
     */
    public ArrayList<String> smsIds = new ArrayList<>();

    public int count() {
        return smsIds.size();
    }

    /**
     * Returns null for an out-of-range index, when SMS access is unavailable, or when no row has
     * this id. Columns are read as strings, and getColumnIndexOrThrow throws if a column is
     * missing.
     */
    public SMS getSms(int index) {

        if (index >= 0 && index < smsIds.size() && isSmsAvailable()) {
            String id = smsIds.get(index);
            String address = "";
            String body = "";
            String date = "";
            String read = "";
            String type = "";
            Uri kURI = Uri.parse(smsUri);
            Cursor cursor = App.getContext().getContentResolver().query(kURI, null, "_id = " + id, null, null);
            if (cursor != null && cursor.moveToNext()) {
                int idColIndex = cursor.getColumnIndexOrThrow("address");
                address = cursor.getString(idColIndex);
                int bodyIndex = cursor.getColumnIndexOrThrow("body");
                body = cursor.getString(bodyIndex);
                int readColIndex = cursor.getColumnIndexOrThrow("read");
                read = cursor.getString(readColIndex);

                int dateColIndex = cursor.getColumnIndexOrThrow("date");
                date = cursor.getString(dateColIndex);
                int typeColIndex = cursor.getColumnIndexOrThrow("type");
                type = cursor.getString(typeColIndex);


                cursor.close();
                return new SMS(id, address, body, read, date, type);
            }
        }
        return null;
    }

    /**
     * Loads every id, then removes from the end until at most limit remain, so the first ids in
     * query order are kept. For example, 5 ids with limit 3 keep the first 3; a limit of 0 or less
     * keeps all.
     */
    public void loadIds(int limit) {

        if (!isSmsAvailable()) {
            return;
        }
        Uri kURI = Uri.parse(smsUri);

        Cursor cursor = App.getContext().getContentResolver().query(kURI, new String[]{"_id"}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int idColIndex = cursor.getColumnIndexOrThrow("_id");
                String id = cursor.getString(idColIndex);
                smsIds.add(id);
            }
            cursor.close();
        }

        if (limit > 0) {
            while (smsIds.size() > limit) {
                smsIds.remove(smsIds.size() - 1);
            }
        }
    }
}
