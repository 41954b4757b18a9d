/*
 * Moves SMS messages between JSON text and the system SMS provider, acting as the ListSource for
 * SMS. loadList turns a JSON array from JsonSource.fetchArray into SMS objects with
 * ModelParser.parseSms and drops null results. filterNames writes a batch of messages through
 * ContentBatchOps to the SMS content uri, then returns the ids of those messages, or an empty list
 * when the write fails.
 */
package app.sync;

import android.content.ContentValues;
import android.net.Uri;

import com.zenvira.smartio.models.SMS;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;

public final class SmsSync implements ListSource<SMS> {

    public final JsonSource parser;
    public final ModelParser typeProvider;
    public final ContentBatchOps database;

    @Inject
    public SmsSync(JsonSource parse, ModelParser typeProvider, ContentBatchOps database) {
        Intrinsics.checkNotNullParameter(parse, "parse");
        Intrinsics.checkNotNullParameter(typeProvider, "typeProvider");
        Intrinsics.checkNotNullParameter(database, "database");
        this.parser = parse;
        this.typeProvider = typeProvider;
        this.database = database;
    }

    @Override
    public List<String> filterNames(boolean shouldInsert, List<? extends SMS> items) {
        Intrinsics.checkNotNullParameter(items, "data");
        List<String> identifiers = new ArrayList<>();
        ArrayList<ContentValues> values = new ArrayList<>();

        for (SMS sms : items) {
            // Each _id goes into the returned list but not into the written values, which carry
            // only address, date, read, type and body.
            String id = sms._id;
            Intrinsics.checkNotNullExpressionValue(id, "sms._id");
            identifiers.add(id);
            ContentValues cv = new ContentValues();
            cv.put("address", sms.address);
            cv.put("date", sms.date);
            cv.put("read", sms.read);
            cv.put("type", sms.type);
            cv.put("body", sms.body);
            values.add(cv);
        }

        // failures are printed; the ids are returned only after a successful write
        Throwable thrownException = null;
        // Any Throwable from the write, Errors included, is caught below, and the caller then gets
        // no ids.
        try {
            // shouldInsert selects bulkInsert on the SMS uri. Otherwise insertParts gets the same
            // uri, the name sms and the same values.
            if (shouldInsert) {
                ContentBatchOps batchOps = this.database;
                Uri uri = Uri.parse(SmsReader.smsUri);
                Intrinsics.checkNotNullExpressionValue(uri, "parse(kURI_SMS)");
                batchOps.bulkInsert(uri, values);
            } else {
                ContentBatchOps batchOps = this.database;
                Uri uri = Uri.parse(SmsReader.smsUri);
                Intrinsics.checkNotNullExpressionValue(uri, "parse(kURI_SMS)");
                batchOps.insertParts(uri, "sms", values);
            }
        } catch (Throwable t) {
            thrownException = t;
        }

        if (thrownException != null) {
            thrownException.printStackTrace();
            identifiers.clear();
        }

        return identifiers;
    }

    @Override
    public List<SMS> loadList(String data) {
        try {
            Intrinsics.checkNotNullParameter(data, "data");
            // Unlike EventSync, this reads through fetchArray rather than fetchRemoteArray.
            JSONArray jsonArray = this.parser.fetchArray(data);
            ArrayList<SMS> models = new ArrayList<>();
            int ic = jsonArray.length();
            if (ic > 0) {
                int i = 0;

                while (true) {
                    int i2 = i;
                    ModelParser modelParser = this.typeProvider;
                    String v = jsonArray.getString(i);

                    // A null entry is parsed as the text of an empty JSON object.
                    if (v == null) {
                        String emptyJson = (new JsonObject()).toString();
                        Intrinsics.checkNotNullExpressionValue(emptyJson, "JsonObject().toString()");
                        v = emptyJson;
                    }

                    SMS sms = modelParser.parseSms(v);
                    if (sms != null) {
                        models.add(sms);
                    }

                    // Stops after the last index; an empty array never enters the loop, and
                    // entries the parser rejects are skipped.
                    if (i2 + 1 >= ic) {
                        break;
                    }

                    i = i2 + 1;
                }
            }

            return models;
        } catch (Throwable t) {
            // Failures, checked ones included, propagate unwrapped.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast rethrows the original throwable. The return type exists only so call
        // sites can write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
