/*
 * Contract turning a list of event models into text lines, with an xOnly flag passed through.
 */
package app.sync;

import com.zenvira.smartio.models.EventModel;

import java.util.List;

public interface EventFormatter {
    List<String> formatEvents(boolean xOnly, List<? extends EventModel> models);
}
