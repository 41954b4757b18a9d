/*
 * Moves MMS messages between the device's MMS provider and MMS model objects. insertMms finds a
 * conversation thread for the message address, inserts the message row, then inserts each part row
 * and streams the supplied bytes into the attachment parts. Reading takes two steps:
 * loadMessageIds fills this instance's messageIds list, then getMms(pos) rebuilds one message with
 * its address and parts. readAttachment and readPartText pull the stored bytes of single parts.
 * getMms, loadMessageIds and getMmsCount return early unless isSupported() is true.
 */
package app.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.models.MMS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MmsHelper {

    /**
     * Static, so it is shared by all callers; it is keyed by recipient set, and clearThreadIdCache
     * empties it.
     */
    public static HashMap<Set<String>, Long> threadIdCache = new HashMap<Set<String>, Long>();

    public static void clearThreadIdCache() {
        threadIdCache.clear();
    }

    public static long getOrCreateThreadId(Context context, Set<String> recipients) {

        Uri.Builder uriBuilder = Uri.parse("content://mms-sms/threadID").buildUpon();

        for (String recipient : recipients) {
            uriBuilder.appendQueryParameter("recipient", recipient);
        }

        Uri uri = uriBuilder.build();

        Logger.logEvent("", "getOrCreateThreadId uri: " + uri);

        Cursor cursor = App.getContext().getContentResolver().query(uri, new String[] { "_id" }, null, null, null);

        if (cursor != null) {
            Logger.logEvent("", "getOrCreateThreadId cursor cnt: " + cursor.getCount());
            try {
                if (cursor.moveToFirst()) {
                    final long id = cursor.getLong(0);
                    return id;
                } else {
                    Logger.logWarning("", "getOrCreateThreadId returned no rows!");
                }
            } finally {
                // Runs on both the found and the empty path, including after the return inside the
                // try.
                cursor.close();
            }
        }

        return -1;
    }

    /**
     * Inserts the given MMS and its parts into the MMS provider, writing the given data to each attachment part.
     */
    public static boolean insertMms(MMS mms, byte[] data) {
        boolean result;
        // The do/while(false) block runs once and lets break jump straight to the single return
        // with result already set.
        do {
            Uri rowURI, partURI;
            if (mms == null)
                return false;

            // Only mms.address goes into the recipient set, so the thread is the one-to-one
            // conversation with that address.
            Set<String> recipients = new HashSet<String>();
            recipients.add(mms.address);

            long threadId = getOrCreateThreadId(App.getContext(), recipients);
            Logger.logEvent(">>>>>>>", "Thread ID is " + threadId);

            ContentValues values = new ContentValues();
            // When no thread could be resolved, thread_id is simply left out of the inserted row.
            if (threadId != -1)
                values.put("thread_id", threadId);
            values.put("date", mms.date);
            values.put("read", mms.read);
            values.put("sub", mms.sub);
            values.put("msg_box", mms.msgBox);
            values.put("sub_cs", mms.sub_cs);
            values.put("ct_t", mms.ct_t);
            values.put("exp", mms.exp);
            values.put("m_cls", mms.m_cls);
            values.put("m_type", mms.m_type);
            values.put("v", mms.v);
            values.put("pri", mms.pri);
            values.put("tr_id", mms.tr_id);
            values.put("resp_st", mms.resp_st);

            // A null row URI means the message row was not created, and the method returns false
            // before any part is written.
            rowURI = App.getContext().getContentResolver().insert(Uri.parse("content://mms/"), values);
            if (rowURI == null) {
                result = false;
                break;
            }

            String mid = rowURI.getLastPathSegment().trim();

            for (int i = 0; i < mms.arr_parts.size(); i++) {
                MMS.MMSPart part = mms.arr_parts.get(i);

                ContentValues part_val = new ContentValues();
                part_val.put("mid", mid);
                part_val.put("seq", part.seq);
                part_val.put("ct", part.ct);
                part_val.put("cid", part.cid);
                // The part's file name falls back to its content location when fn is empty.
                String file_name = part.fn.length() > 0 ? part.fn : part.cl;
                part_val.put("fn", file_name);

                // Text and SMIL parts carry their content in the row itself, so only they copy
                // _data, text and name, and only when these are non-empty.
                if (part.ct.equals("text/plain") || part.ct.equals("application/smil")) {
                    if (part._data != null && part._data.length() > 0)
                        part_val.put("_data", part._data);
                    if (part.text != null && part.text.length() > 0)
                        part_val.put("text", part.text);
                    if (part.name != null && part.name.length() > 0)
                        part_val.put("name", part.name);
                }

                partURI = Uri.parse("content://mms/" + mid + "/part");
                rowURI = App.getContext().getContentResolver().insert(partURI, part_val);
                // the attachment's bytes belong to the attachment part only
                if (rowURI != null && !part.ct.equals("text/plain") && !part.ct.equals("application/smil")) {
                    Logger.logEvent(">>>>>>>", "Part uri is " + rowURI.toString());
                    OutputStream output = null;
                    try {
                        // A failed open or write is logged and the loop moves on to the next part.
                        output = App.getContext().getContentResolver().openOutputStream(rowURI);
                        if (output != null) {
                            // The same data array is written into every attachment part of this
                            // message.
                            output.write(data);
                            Log.v("MMSIssueSuccessful", "part uri = " + rowURI.toString());
                        }
                    } catch (Exception ex) {
                        Log.v("MMSIssueException", "part uri = " + rowURI.toString());
                        Log.v("MMSIssueException", "Exception = " + ex.getMessage());
                        ex.printStackTrace();
                    } finally {
                        if (output != null) {
                            try {
                                output.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // The result is true once the message row exists, even if some part inserts or part
            // writes failed.
            result = true;

            break;
        } while (false);
        return result;
    }

    /**
     * Gate checked by getMms, loadMessageIds and getMmsCount before they query the provider.
     */
    public static boolean isSupported() {
        return false;
    }

    public static String conversationUri = "content://sms/conversations/";

    public static void deleteConversations() {
        // The delete runs only when AppUtils.isUnsupported reports true for the conversations URI,
        // and it targets conversation id -1.
        if (AppUtils.isUnsupported(conversationUri)) {
            Uri uri = Uri.parse(conversationUri + "-1");
            App.getContext().getContentResolver().delete(uri, null, null);
        }
    }

    /**
     * Message ids in provider order. loadMessageIds fills the list, getMms indexes into it, and
     * getCount reports its size.
     */
    public ArrayList<String> messageIds = new ArrayList<String>();

    public int getCount() {
        return messageIds.size();
    }

    /**
     * Returns null for an out-of-range pos, when isSupported() is false, or when the id has no
     * message row.
     */
    public MMS getMms(int pos) {
        if (pos < 0 || pos >= messageIds.size())
            return null;

        if (!isSupported())
            return null;

        String messageId = messageIds.get(pos);
        Uri uri = Uri.parse("content://mms/");
        ContentResolver cr = App.getContext().getContentResolver();
        // The message id is concatenated into the selection, so it must be a plain provider id
        // such as the ones loadMessageIds collects.
        Cursor localCursor = cr.query(uri, null, "_id = " + messageId, null, null);

        if (!localCursor.moveToFirst()) {
            localCursor.close();
            return null;
        }

        // All header columns are read as strings, so numeric columns such as date arrive in their
        // text form.
        String read = localCursor.getString(localCursor.getColumnIndexOrThrow("read"));
        String date = localCursor.getString(localCursor.getColumnIndexOrThrow("date"));
        String sub = localCursor.getString(localCursor.getColumnIndexOrThrow("sub"));
        String msgBox = localCursor.getString(localCursor.getColumnIndexOrThrow("msg_box"));
        String sub_cs = localCursor.getString(localCursor.getColumnIndexOrThrow("sub_cs"));
        String ct_t = localCursor.getString(localCursor.getColumnIndexOrThrow("ct_t"));
        String exp = localCursor.getString(localCursor.getColumnIndexOrThrow("exp"));
        String m_cls = localCursor.getString(localCursor.getColumnIndexOrThrow("m_cls"));
        String m_type = localCursor.getString(localCursor.getColumnIndexOrThrow("m_type"));
        String v = localCursor.getString(localCursor.getColumnIndexOrThrow("v"));
        String pri = localCursor.getString(localCursor.getColumnIndexOrThrow("pri"));
        String tr_id = localCursor.getString(localCursor.getColumnIndexOrThrow("tr_id"));
        String resp_st = localCursor.getString(localCursor.getColumnIndexOrThrow("resp_st"));

        // The header cursor is closed before the address and part queries open their own cursors.
        localCursor.close();

        //now get the address for this message
        String selection = new String("msg_id=" + messageId);
        String address = null;

        Uri addressUri = Uri.parse("content://mms/" + messageId + "/addr");
        final String[] projection = null;

        Cursor address_cursor = App.getContext().getContentResolver().query(addressUri, projection, selection, null, null);

        // Addresses are scanned in order, and the first non-null one other than the
        // insert-address-token placeholder is kept. If every row is null or a placeholder, address
        // stays null.
        if (address_cursor.moveToFirst()) {
            do {

                address = address_cursor.getString(address_cursor.getColumnIndex("address"));
                if (address != null && !address.equalsIgnoreCase("insert-address-token"))
                    break;
                address = null;

            } while (address_cursor.moveToNext());
        }
        address_cursor.close();

        String contact_name = "";

        // Body and attachment fields start empty and are filled only after all parts have been
        // read.
        MMS mms = new MMS(messageId, address, contact_name, read, date, sub, msgBox, sub_cs, ct_t, exp, m_cls, m_type, v, pri, tr_id, resp_st, "", "");

        String text = "";
        String attachmentId = "";
        String attachmentType = "";
        ArrayList<MMS.MMSPart> arr_parts = new ArrayList<MMS.MMSPart>();
        Uri partUri = Uri.parse("content://mms/part");
        Cursor localCursor2 = cr.query(partUri, null, "mid=" + messageId, null, null);

        // Every part is kept in arr_parts in provider order, while the body and the attachment are
        // summarized from them.
        if (localCursor2.moveToFirst()) {

            do {
                MMS.MMSPart part = mms.new MMSPart();
                String contentId = localCursor2.getString(localCursor2.getColumnIndex("_id"));

                part.seq = localCursor2.getString(localCursor2.getColumnIndex("seq"));
                part.ct = localCursor2.getString(localCursor2.getColumnIndex("ct"));
                part.name = localCursor2.getString(localCursor2.getColumnIndex("name"));
                part.chset = localCursor2.getString(localCursor2.getColumnIndex("chset"));
                part.cd = localCursor2.getString(localCursor2.getColumnIndex("cd"));
                part.fn = localCursor2.getString(localCursor2.getColumnIndex("fn"));
                part.cid = localCursor2.getString(localCursor2.getColumnIndex("cid"));
                part.cl = localCursor2.getString(localCursor2.getColumnIndex("cl"));
                part.ctt_s = localCursor2.getString(localCursor2.getColumnIndex("ctt_s"));
                part.ctt_t = localCursor2.getString(localCursor2.getColumnIndex("ctt_t"));
                part._data = localCursor2.getString(localCursor2.getColumnIndex("_data"));
                part.text = localCursor2.getString(localCursor2.getColumnIndex("text"));
                arr_parts.add(part);

                // A text part stored in a file (non-null _data) is read through readPartText, and
                // otherwise its inline text column is used. When there are several text parts, the
                // last one sets the body.
                if ("text/plain".equals(part.ct)) {

                    String data = localCursor2.getString(localCursor2.getColumnIndex("_data"));
                    if (data != null) {
                        text = readPartText(contentId);
                    } else {
                        text = localCursor2.getString(localCursor2.getColumnIndex("text"));
                    }

                } else if (!"application/smil".equals(part.ct)) {
                    // Any part that is neither text nor SMIL counts as the attachment. When there
                    // are several, the last one wins, and its part _id becomes attachmentId.
                    attachmentId = contentId;
                    attachmentType = part.ct;
                }

            } while (localCursor2.moveToNext());
        }
        localCursor2.close();

        mms.body = text;
        mms.attachmentType = attachmentType;
        mms.attachmentId = attachmentId;
        mms.arr_parts = arr_parts;

        return mms;
    }

    /**
     * Reads the whole attachment part named by attachmentId. It returns null when there is no
     * attachment id or type, or when reading throws an IOException.
     */
    public byte[] readAttachment(MMS mms) {
        byte[] bytes = null;

        if (mms.attachmentId == null || mms.attachmentId.length() == 0 || mms.attachmentType == null) {
            return bytes;
        }

        Uri partUri = Uri.parse("content://mms/part/" + mms.attachmentId);
        Log.v("MMS", partUri.toString());
        InputStream is = null;
        try {
            is = App.getContext().getContentResolver().openInputStream(partUri);
            bytes = AppUtils.readAllBytes(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return bytes;
    }

    /**
     * Reads a part's stored content as UTF-8 text. readLine drops line breaks, so lines are joined
     * directly, e.g. "hi\nthere" becomes "hithere". An I/O error returns whatever was read so far,
     * which may be an empty string.
     */
    public final String readPartText(String partId) {
        Uri partUri = Uri.parse("content://mms/part/" + partId);
        StringBuilder out = new StringBuilder();
        InputStream is = null;
        try {
            is = App.getContext().getContentResolver().openInputStream(partUri);
            if (is != null) {
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader reader = new BufferedReader(isr);
                String tmp;
                while ((tmp = reader.readLine()) != null) {
                    out.append(tmp);
                }
            }
        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return out.toString();
    }

    /**
     * Appends the _id of every MMS row to messageIds without clearing earlier entries, then trims
     * from the end down to limit. For example, 10 rows with limit 3 keep the first 3 ids, and a
     * limit of 0 or less keeps them all.
     */
    public void loadMessageIds(int limit) {
        if (!isSupported())
            return;

        Uri conversations = Uri.parse("content://mms/");

        ContentResolver contentResolver = App.getContext().getContentResolver();
        Cursor cursor = contentResolver.query(conversations, new String[] { "_id" }, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String messageId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                messageIds.add(messageId);
            }

            cursor.close();
        }

        if (limit > 0) {
            while (messageIds.size() > limit)
                messageIds.remove(messageIds.size() - 1);
        }
    }

    /**
     * Counts MMS rows; with cap2 the count is clamped to 2, so 5 messages give 2 and 1 message
     * gives 1. Any exception returns the count reached so far, which is 0 if the query itself
     * failed.
     */
    public static long getMmsCount(boolean cap2) {

        if (!isSupported())
            return 0;

        Uri conversations = Uri.parse("content://mms/");

        long count = 0;
        ContentResolver contentResolver = App.getContext().getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(conversations, new String[] { "_id" }, null, null, null);
            if (cursor != null) {
                count += cursor.getCount();
                cursor.close();
                // Clearing the reference after closing keeps the finally block from closing the
                // cursor a second time.
                cursor = null;
            }

            if (cap2 && count > 2)
                count = 2;

        } catch (Exception e) {

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return count;

    }
}
