/*
 * Implements ListSource for MMS records. loadList turns a JSON text into MMS models: JsonSource
 * yields a JSONArray, each element string goes through ModelParser, and elements it returns null
 * for are dropped. filterNames hands each model and its decoded Base64 payload to
 * MmsWriter.saveMms with the stored Context, then returns the reference ids. The constructor
 * rejects null dependencies by throwing at construction time.
 */
package app.sync;

import android.content.Context;
import android.text.TextUtils;

import com.zenvira.smartio.models.MMS;
import com.zenvira.smartio.util.Base64Utils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONArray;

import kotlin.jvm.internal.Intrinsics;

public final class MmsRepository implements ListSource<MMS> {

    public final Context context;
    public final JsonSource jsonSource;
    public final ModelParser modelParser;

    @Inject
    public MmsRepository(final Context context, final JsonSource jsonSource, final ModelParser modelParser) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(jsonSource, "parse");
        Intrinsics.checkNotNullParameter(modelParser, "typeProvider");
        this.context = context;
        this.jsonSource = jsonSource;
        this.modelParser = modelParser;
    }

    @Override
    public List<String> filterNames(boolean flag, List<? extends MMS> data) {
        Intrinsics.checkNotNullParameter(data, "data");
        List<String> referenceIds = new ArrayList<>();

        Iterator<? extends MMS> iterator = data.iterator();

        while (iterator.hasNext()) {
            MMS mms = iterator.next();

            String string = mms.getReferenceId();
            Intrinsics.checkNotNullExpressionValue(string, "it.referenceId");
            byte[] pictureByteArray;

            // A null or empty payload is passed to saveMms as null bytes rather than decoded.
            if (TextUtils.isEmpty(mms.mmsdataString)) {
                pictureByteArray = null;
            } else {
                pictureByteArray = Base64Utils.decode(mms.mmsdataString);
            }

            referenceIds.add(string);
            MmsWriter.saveMms(this.context, mms, pictureByteArray);
        }

        return referenceIds;
    }

    @Override
    public List<MMS> loadList(String data) {
        // Everything, including the checked JSONException from the JSON calls, is caught and
        // rethrown unchanged through sneakyThrow.
        try {
            Intrinsics.checkNotNullParameter(data, "data");
            JSONArray topArray = this.jsonSource.fetchArray(data);
            List<MMS> list = new ArrayList<>();

            int length = topArray.length();
            // The length guard plus do-while visit each index from 0 to length - 1 exactly once.
            if (length > 0) {
                int index = 0;

                do {
                    int current = index;
                    ++index;
                    String jsonString = topArray.getString(current);
                    // A null element string is replaced by the empty object text "{}" before
                    // parsing.
                    if (jsonString == null) {
                        jsonString = (new JsonObject()).toString();
                        Intrinsics.checkNotNullExpressionValue(jsonString, "JsonObject().toString()");
                    }

                    // Elements the parser rejects with null are left out, so the result can be
                    // shorter than the array.
                    MMS mms = this.modelParser.parseMms(jsonString);
                    if (mms != null) {
                        list.add(mms);
                    }
                } while (index < length);
            }

            return list;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
