/*
 * Turns JSON text into EventModel objects and passes events on to EventFormatter, acting as the
 * ListSource for events. loadList gets an array from JsonSource.fetchRemoteArray, parses each
 * entry with ModelParser.parseEvent and keeps only the non-null results. filterNames delegates
 * entirely to the formatter. All three collaborators are injected and null-checked in the
 * constructor.
 */
package app.sync;

import com.zenvira.smartio.models.EventModel;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;

public final class EventSync implements ListSource<EventModel> {

    public final JsonSource parser;
    public final ModelParser typeProvider;
    public final EventFormatter calendarInsertion;

    @Inject
    public EventSync(JsonSource parse, ModelParser typeProvider, EventFormatter calendarInsertion) {
        Intrinsics.checkNotNullParameter(parse, "parse");
        Intrinsics.checkNotNullParameter(typeProvider, "typeProvider");
        Intrinsics.checkNotNullParameter(calendarInsertion, "calendarInsertion");
        this.parser = parse;
        this.typeProvider = typeProvider;
        this.calendarInsertion = calendarInsertion;
    }

    @Override
    public List<String> filterNames(boolean shouldInsert, List<? extends EventModel> models) {
        Intrinsics.checkNotNullParameter(models, "data");
        // The returned names come wholly from formatEvents, with shouldInsert passed through
        // unchanged.
        return this.calendarInsertion.formatEvents(shouldInsert, models);
    }

    @Override
    public List<EventModel> loadList(String data) {
        try {
            Intrinsics.checkNotNullParameter(data, "data");
            JSONArray jsonArray = this.parser.fetchRemoteArray(data);
            ArrayList<EventModel> models = new ArrayList<>();
            // Entries are visited in index order. For example, length 3 visits 0, 1 and 2, then
            // stops when i2 + 1 reaches 3; an empty array skips the loop and yields an empty list.
            int ic = jsonArray.length();
            if (ic > 0) {
                int i = 0;

                while (true) {
                    int i2 = i;
                    ModelParser modelParser = this.typeProvider;
                    String v = jsonArray.getString(i);

                    // A null entry becomes the text of an empty JSON object, so parseEvent still
                    // receives a string.
                    if (v == null) {
                        String emptyJson = (new JsonObject()).toString();
                        Intrinsics.checkNotNullExpressionValue(emptyJson, "JsonObject().toString()");
                        v = emptyJson;
                    }

                    EventModel eventModel = modelParser.parseEvent(v);
                    // Entries that the parser rejects with null are dropped, so the result can be
                    // shorter than the array.
                    if (eventModel != null) {
                        models.add(eventModel);
                    }

                    if (i2 + 1 >= ic) {
                        break;
                    }

                    i = i2 + 1;
                }
            }

            return models;
        } catch (Throwable t) {
            // Any failure, checked JSON exceptions included, propagates unwrapped and undeclared.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
