/*
 * Reads, counts and writes Android call-log entries through the CallLog provider.
 * getRecentCallLogs maps rows, newest first, to CallLogModel objects. importCallLogs parses a JSON
 * array into models and passes them to saveCallLogs. saveCallLogs builds one insert per model
 * through buildInsertOperations and applies them all in a single batch. It returns the models'
 * unique stamps, and returns none when the batch fails.
 */
package app.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CallLog;

import com.zenvira.smartio.App;
import com.zenvira.smartio.models.CallLogModel;
import com.zenvira.smartio.util.JsonHelper;

import java.util.ArrayList;

import org.json.JSONArray;

public class CallLogHelper {

    /**
     * Returns up to numberOfRecentCalls entries ordered by DATE descending; 0 means no limit and a
     * negative count gives an empty list. A missing cached name or number label becomes an empty
     * string. On any failure the error is printed and the entries gathered so far are returned.
     */
    public static ArrayList<CallLogModel> getRecentCallLogs(final int numberOfRecentCalls) {
        ArrayList<CallLogModel> arrLogs = new ArrayList<>();
        Cursor cursor = null;
        try {
            ContentResolver cr = App.getContext().getContentResolver();
            cursor = cr.query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");
            if (cursor != null) {
                int index = 0;
                // moveToNext runs before the count test, so when the limit ends the loop the
                // cursor has moved onto one more row: with a limit of 3, three rows are read and a
                // fourth is moved to but not read.
                while (cursor.moveToNext() && (index < numberOfRecentCalls || numberOfRecentCalls == 0)) {
                    index++;

                    String id = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
                    String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                    String labelPhone = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL));
                    String phoneNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                    long callDate   = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                    long duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
                    int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));

                    if (labelPhone == null)
                        labelPhone = "";
                    if (name == null)
                        name = "";
                    CallLogModel callLog = new CallLogModel(id, name , labelPhone , phoneNumber , callDate ,duration , callType);

                    arrLogs.add(callLog);

                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Enforces the cap again on the built list, removing from the end, where the oldest calls
        // sit.
        if(numberOfRecentCalls>0)
        {
            while (arrLogs.size() > numberOfRecentCalls)
            {
                arrLogs.remove(arrLogs.size() -1);
            }
        }


        return arrLogs;
    }

    /**
     * Returns the number of call-log rows. It returns 0 when the query throws, returns null or
     * finds no rows; exceptions are swallowed without output. With isComente true the count is
     * capped at 2: five rows give 2, one row gives 1.
     */
    public static long getCallLogCount(boolean isComente) {

        Cursor cur = null;
        int callLogCount = 0;
        try {

            ContentResolver cr = App.getInstance().getContentResolver();
            cur = cr.query(CallLog.Calls.CONTENT_URI, null, null, null, null);

            if (cur != null && cur.getCount() > 0) {
                if (isComente) {
                    if (cur.getCount() > 2) {
                        callLogCount = 2;
                    } else {
                        callLogCount = cur.getCount();
                    }
                } else {
                    callLogCount = cur.getCount();
                }
            }
        } catch (Exception e) {


        } finally {
            if (cur != null && !cur.isClosed())
                cur.close();
        }
        return callLogCount;
    }

    /**
     * Builds one insert per model and applies them all in one batch on the CallLog authority. On
     * success it returns each model's unique stamp in input order. If applyBatch throws, the list
     * is emptied. An empty input also yields an empty list, so an empty result alone cannot tell
     * failure from no work.
     */
    public static ArrayList<String> saveCallLogs(ArrayList<CallLogModel> callLogs) {
        ContentResolver cr = App.getContext().getContentResolver();

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ArrayList<String> uniqueKeys = new ArrayList<>();

        for (CallLogModel callLog : callLogs) {
            uniqueKeys.add(callLog.getUniqueStamp());
            // ops.size() is the batch position the new operation will take; it is passed as
            // buildInsertOperations' second argument.
            ArrayList<ContentProviderOperation> operations = buildInsertOperations(callLog, ops.size());
            ops.addAll(operations);
        }

        try {
            cr.applyBatch(CallLog.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
            uniqueKeys.clear();
        }

        return uniqueKeys;
    }

    /**
     * Each element is read with JsonHelper.getStringAt. Only models whose setValuesWithJson
     * returns true are kept; rejected entries are dropped without notice and add no stamp to the
     * result.
     */
    public static ArrayList<String> importCallLogs(JSONArray jsonArray) {
        ArrayList<CallLogModel> arrContacts = new ArrayList<CallLogModel>();
        for (int i = 0; i < jsonArray.length(); i++) {
            String contactJson = JsonHelper.getStringAt(jsonArray, i);
            CallLogModel callLog = new CallLogModel();
            if (callLog.setValuesWithJson(contactJson)) {
                arrContacts.add(callLog);
            }
        }

        return saveCallLogs(arrContacts);
    }

    /**
     * Produces a single insert carrying the number, date, duration and call type. It returns a
     * list so callers can append it to a larger batch.
     */
    public static ArrayList<ContentProviderOperation> buildInsertOperations(CallLogModel model, int rawContactId) {

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder;

        //Build call log entry
        builder = ContentProviderOperation.newInsert(CallLog.Calls.CONTENT_URI.buildUpon().build());
        builder.withValue(CallLog.Calls.NUMBER, model.getNumber());
        builder.withValue(CallLog.Calls.DATE, model.getDateTimeMillis());
        builder.withValue(CallLog.Calls.DURATION, model.getDurationMillis());
        builder.withValue(CallLog.Calls.TYPE, model.getCallType());

        ops.add(builder.build());
        return ops;
    }


}
