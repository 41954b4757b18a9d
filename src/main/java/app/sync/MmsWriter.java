/*
 * Copies a parsed MMS into the platform MMS provider through content URIs. MmsHelper supplies the
 * thread id, and buildPartValues supplies the columns that every part row shares.
 */
package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.zenvira.smartio.models.MMS;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class MmsWriter {
    public static final ContentValues buildPartValues(String mmsId, MMS.MMSPart part) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("mid", mmsId);
        contentValues.put("seq", part.seq);
        contentValues.put("ct", part.ct);
        contentValues.put("cid", part.cid);
        // An empty fn falls back to cl; fn itself must be non-null, because length() is called on
        // it.
        boolean hasFileName = part.fn.length() > 0;
        String fileName = part.fn;
        if (!hasFileName) {
            fileName = part.cl;
        }
        contentValues.put("fn", fileName);
        return contentValues;
    }

    /**
     * Inserts the message row, then one part row per part, writing attachment into the stream of
     * each part that is not text or SMIL. A null mms or a failed row insert returns false.
     */
    public static final boolean saveMms(Context context, MMS mms, byte[] attachment) {
        if (mms == null) {
            return false;
        }
        Set<String> addresses = new HashSet<>();
        addresses.add(mms.address);
        // Only mms.address goes into the set, so the thread is looked up for that one address.
        long threadId = MmsHelper.getOrCreateThreadId(context, addresses);
        ContentValues contentValues = new ContentValues();
        // A thread id of -1 leaves thread_id out of the row.
        if (threadId != -1) {
            contentValues.put("thread_id", Long.valueOf(threadId));
        }
        contentValues.put("date", mms.date);
        contentValues.put("read", mms.read);
        contentValues.put("sub", mms.sub);
        contentValues.put("msg_box", mms.msgBox);
        contentValues.put("sub_cs", mms.sub_cs);
        contentValues.put("ct_t", mms.ct_t);
        contentValues.put("exp", mms.exp);
        contentValues.put("m_cls", mms.m_cls);
        contentValues.put("m_type", mms.m_type);
        contentValues.put("v", mms.v);
        contentValues.put("pri", mms.pri);
        contentValues.put("tr_id", mms.tr_id);
        contentValues.put("resp_st", mms.resp_st);
        Uri mmsUri = context.getContentResolver().insert(Uri.parse("content://mms/"), contentValues);
        if (mmsUri == null) {
            return false;
        }
        String mmsId = mmsUri.getLastPathSegment().trim();
        for (MMS.MMSPart part : mms.arr_parts) {
            ContentValues partValues = buildPartValues(mmsId, part);
            // Only text and SMIL parts get _data, text and name, and each is added only when it is
            // non-null and non-empty.
            if (Intrinsics.areEqual(part.ct, "text/plain") || Intrinsics.areEqual(part.ct, "application/smil")) {
                CharSequence data = part._data;
                if (data != null) {
                    if (data.length() > 0) {
                        partValues.put("_data", part._data);
                    }
                }
                CharSequence text = part.text;
                if (text != null) {
                    if (text.length() > 0) {
                        partValues.put("text", part.text);
                    }
                }
                CharSequence name = part.name;
                if (name != null) {
                    if (name.length() > 0) {
                        partValues.put("name", part.name);
                    }
                }
            }
            Uri partUri = context.getContentResolver().insert(Uri.parse("content://mms/" + mmsId + "/part"), partValues);
            // A failed part insert or stream write is logged and skipped; the remaining parts are
            // still processed. The attachment's bytes belong to the attachment part only.
            if (partUri != null && !Intrinsics.areEqual(part.ct, "text/plain") && !Intrinsics.areEqual(part.ct, "application/smil")) {
                // try-with-resources closes the stream even when write throws, and a null stream
                // skips the write.
                try (OutputStream outputStream = context.getContentResolver().openOutputStream(partUri)) {
                    if (outputStream != null) {
                        outputStream.write(attachment);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns true once the message row exists, whether or not the parts were inserted and
        // written.
        return true;
    }
}
