package app.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Packet payload encryption: NaCl box with the app's keys, as both phones run it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CryptoHelperTest {

    @Test
    public void payloadSurvivesEncryptAndDecrypt() {
        byte[] payload = "Contacts,1200".getBytes();
        byte[] sealed = CryptoHelper.getInstance().encrypt(payload);
        assertEquals(payload.length + 16, sealed.length);
        assertFalse(Arrays.equals(payload, Arrays.copyOfRange(sealed, 16, sealed.length)));
        assertArrayEquals(payload, new CryptoHelper().decrypt(sealed));
    }

    @Test(expected = IllegalStateException.class)
    public void tamperedPayloadIsRejected() {
        byte[] sealed = CryptoHelper.getInstance().encrypt("Pictures".getBytes());
        sealed[sealed.length - 1] ^= 1;
        CryptoHelper.getInstance().decrypt(sealed);
    }
}
