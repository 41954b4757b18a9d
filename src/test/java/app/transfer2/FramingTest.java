package app.transfer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.transfer.SmartioConfig;

/** The rules the wire rests on: bundles, the sender's batching of small messages, the category list. */
@RunWith(RobolectricTestRunner.class)
public class FramingTest {

    @Test
    public void bundleCarriesEachMessageAndStopsAtALengthThatOverruns() throws Exception {
        ArrayList<Message2> two = new ArrayList<>(Arrays.asList(new Message2(SmartioConfig.PCK_DEVICE_NAME, "Ann".getBytes(), true),
                new Message2(SmartioConfig.PCK_CONTACTS_COUNT, "12".getBytes(), true)));
        Message2 bundle = Message2.pack(two);
        byte[] broken = Arrays.copyOf(bundle.payload, bundle.payload.length + 6);
        broken[bundle.payload.length + 3] = 100;
        ArrayList<Message2> out = Message2.unpack(new Message2(SmartioConfig.PCK_PACKED, broken));

        assertEquals(2, out.size());
        assertEquals(SmartioConfig.PCK_DEVICE_NAME, out.get(0).type.byteValue());
        assertArrayEquals("12".getBytes(), out.get(1).payload);
        assertArrayEquals(two.get(1).toBytes(), new Message2(two.get(1).toBytes()).toBytes());
    }

    @Test
    public void queueSendsBundlesNoLargerThanItsSize() {
        List<Integer> bundles = new ArrayList<>();
        MessageQueue queue = new MessageQueue(messages -> bundles.add(messages.size()), 10);
        for (int i = 0; i < 5; i++) {
            queue.add(new Message2(SmartioConfig.PCK_CONTACT_DATA, "abcd".getBytes()));
            queue.flushIfFull();
        }
        queue.flush(true);
        assertEquals(Arrays.asList(2, 2, 1), bundles);
        queue.add(new Message2(SmartioConfig.PCK_CONTACT_DATA, new byte[20]));
        queue.flush(true);
        assertEquals("a message over the size goes alone", Arrays.asList(2, 2, 1, 1), bundles);
    }

    @Test
    public void categoryListSentLeavesMessagesAndCallLogsOut() {
        byte[] wire = new CategoryList(new String[]{CategoryList.contactsType, CategoryList.smsType, CategoryList.picturesType,
                CategoryList.callLogType, CategoryList.mmsType}).toBytes();
        assertEquals(CategoryList.contactsType + "||" + CategoryList.picturesType, new String(wire));
        assertEquals(Arrays.asList(CategoryList.contactsType, CategoryList.picturesType), new CategoryList(wire).getSelected());
    }
}
