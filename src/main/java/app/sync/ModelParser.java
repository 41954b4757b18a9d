/*
 * Turns JSON strings into MMS, SMS and event models; DefaultModelParser returns null when parsing
 * fails.
 */
package app.sync;

import com.zenvira.smartio.models.EventModel;
import com.zenvira.smartio.models.MMS;
import com.zenvira.smartio.models.SMS;

public interface ModelParser {
    EventModel parseEvent(String json);

    MMS parseMms(String json);

    SMS parseSms(String json);
}
