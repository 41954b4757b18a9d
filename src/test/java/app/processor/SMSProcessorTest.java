package app.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.sync.ListSource;
import app.sync.ValueHolderImpl;

import com.zenvira.smartio.models.SMS;

import kotlinx.coroutines.Dispatchers;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** End of the SMS category on the receiver: the last messages are saved and reported before the processor stops. */
public class SMSProcessorTest {

    private final List<String> reported = Collections.synchronizedList(new ArrayList<>());

    private final SyncReporter reporter = new SyncReporter() {
        @Override
        public void reportResult(String capability, boolean success, String value, boolean isBinary) {
        }

        @Override
        public void reportBatchResult(String capability, boolean success, ArrayList<String> items, boolean pause, boolean last) {
            reported.addAll(items);
        }

        @Override
        public void reportDuration(String key, int subkey, long time) {
        }
    };

    /** Saves a batch slowly, as the SMS provider does. */
    private final ListSource<SMS> slowSaver = new ListSource<SMS>() {
        @Override
        public List<SMS> loadList(String data) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return new ArrayList<>();
        }

        @Override
        public List<String> filterNames(boolean flag, List<? extends SMS> list) {
            return Collections.singletonList("sms-7");
        }
    };

    @Test(timeout = 10000)
    public void awaitWaitsForTheLastBatchAndStopGivesItsDuration() {
        SMSProcessor processor = new SMSProcessor("SMS", reporter, Dispatchers.getIO(), slowSaver, new ValueHolderImpl());
        processor.emit("[{\"id\":7}]");
        CoroutineUtilsKt.awaitBlocking(processor);
        assertEquals(Collections.singletonList("sms-7"), reported);
        assertTrue(processor.stop() >= 300);
    }
}
