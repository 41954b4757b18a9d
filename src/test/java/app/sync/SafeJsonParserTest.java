package app.sync;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Received lists arrive as a JSON array, or as one object on the "...InFile" paths. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SafeJsonParserTest {
    private final SafeJsonParser parser = new SafeJsonParser();

    @Test
    public void oneObjectBecomesAOneItemListAndBadTextAnEmptyOne() throws Exception {
        JSONArray one = parser.fetchRemoteArray("{\"referenceId\":\"7\"}");
        assertEquals(1, one.length());
        assertEquals("7", new JSONObject(one.getString(0)).getString("referenceId"));

        assertEquals(2, parser.fetchRemoteArray("[{\"a\":1},{\"a\":2}]").length());
        assertEquals(0, parser.fetchRemoteArray("not json").length());
        assertEquals(0, parser.fetchArray("{\"a\":1}").length());
    }
}
