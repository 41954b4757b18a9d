/*
 * Implements ModelParser by filling a new model object from JSON and returning it, or null when
 * its setValuesWithJson reports failure.
 */
package app.sync;

import com.zenvira.smartio.models.EventModel;
import com.zenvira.smartio.models.MMS;
import com.zenvira.smartio.models.SMS;

public final class DefaultModelParser implements ModelParser {
    @Override
    public MMS parseMms(String json) {
        MMS mms = new MMS();
        // A false return from setValuesWithJson discards the object, so callers must handle null.
        return mms.setValuesWithJson(json) ? mms : null;
    }

    @Override
    public SMS parseSms(String json) {
        SMS sms = new SMS();
        return sms.setValuesWithJson(json) ? sms : null;
    }

    @Override
    public EventModel parseEvent(String json) {
        EventModel event = new EventModel();
        return event.setValuesWithJson(json) ? event : null;
    }
}
