package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FrequencyCapImplTest {

    /** The stored time of the last cap, as the app's preferences keep it. */
    private static final class StoredTime implements Counter {
        Long total;

        @Override
        public Long getTotal() {
            return total;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public void setTotal(long value) {
            total = value;
        }
    }

    @Test
    public void capHoldsAdsAfterTheClickLimitAndLiftsAfterItsWindow() throws InterruptedException {
        StoredTime stored = new StoredTime();
        FrequencyCapImpl cap = new FrequencyCapImpl(stored);
        cap.setLimit(2);
        cap.setIntervalMillis(200);

        assertFalse(cap.isCapped());
        cap.onAction();
        assertFalse("one click of two leaves ads on", cap.isCapped());
        cap.onAction();
        assertTrue("the limit holds ads back", cap.isCapped());
        assertTrue("the time of the cap is stored", stored.total != null);

        Thread.sleep(300);
        assertFalse("the window has passed", cap.isCapped());
        cap.onAction();
        assertFalse("counting starts again", cap.isCapped());
    }

    @Test
    public void aCapStoredByAnEarlierRunHoldsAdsUntilItsWindowEnds() {
        StoredTime stored = new StoredTime();
        stored.total = System.currentTimeMillis();
        FrequencyCapImpl cap = new FrequencyCapImpl(stored);
        assertTrue(cap.isCapped());
        assertEquals(0, cap.count);
    }
}
