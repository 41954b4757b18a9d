package app.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Packets boxed by one phone open on the other; a changed packet does not. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CryptoHelperTest {

    @Test
    public void boxedPacketOpensAndATamperedOneIsRefused() {
        byte[] packet = "{\"type\":12,\"payload\":\"contacts\"}".getBytes(StandardCharsets.UTF_8);
        byte[] boxed = CryptoHelper.getInstance().encrypt(packet);
        assertEquals(packet.length + 16, boxed.length);
        assertArrayEquals(packet, new CryptoHelper().decrypt(boxed));

        boxed[boxed.length - 1] ^= 1;
        try {
            CryptoHelper.getInstance().decrypt(boxed);
            fail("tampered packet opened");
        } catch (IllegalArgumentException expected) {
        }
    }
}
