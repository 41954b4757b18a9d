package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The pairing screen's one-shot timeout: fires once with its id, and not after a reschedule. */
public class TimeoutManagerTest {

    @Test
    public void firesOnceWithItsIdAndRescheduleReplacesThePendingOne() throws Exception {
        AtomicInteger fired = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(1);
        TimeoutManager timeout = new TimeoutManager(7, 150, id -> {
            assertEquals(7, id);
            fired.incrementAndGet();
            done.countDown();
        });
        timeout.schedule();
        timeout.schedule();

        assertTrue(done.await(2, TimeUnit.SECONDS));
        Thread.sleep(300);
        assertEquals(1, fired.get());
    }
}
