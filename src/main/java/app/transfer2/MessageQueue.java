/*
 * Collects messages and hands them to a MessageSink in batches whose summed toBytes sizes stay
 * within maxPayloadSize, with totalOutgoingSize tracking the bytes still queued.
 */
package app.transfer2;

import java.util.ArrayList;

public class MessageQueue
{
    public ArrayList<Message2> msgs = new ArrayList<>();
    public MessageSink sink;
    public long maxPayloadSize;
    public long totalOutgoingSize;

    public MessageQueue(MessageSink sink, long maxPayloadSize)
    {
        this.sink = sink;
        this.maxPayloadSize = maxPayloadSize;
        this.totalOutgoingSize = 0;
    }

    public void add(Message2 m)
    {
        this.msgs.add(m);
        this.totalOutgoingSize += m.toBytes().length;
    }

    public boolean flushIfFull()
    {
        if(this.totalOutgoingSize >= this.maxPayloadSize)
        {
            return this.flush(false);
        }
        return true;
    }

    /**
     * Sends batches until less than maxPayloadSize is queued, or until empty when forced. With a
     * limit of 100 and three 40-byte messages, the first batch takes two, since a third would
     * reach 120; 40 bytes remain, so an unforced flush stops there.
     */
    public boolean flush(boolean force)
    {

        boolean breaking = true;
        boolean wasSent = true;

        while(breaking && (force || this.totalOutgoingSize >= this.maxPayloadSize))
        {

            if(!wasSent)
            {
                return wasSent;
            }

            //if the total combined packet size exceeds maxPayload size, break the points array up
            ArrayList<Message2> retPoints = new ArrayList<>();
            long payloadSize = 0;
            while(this.msgs.size() > 0)
            {
                Message2 dp = this.msgs.get(0);
                long pointSize = dp.toBytes().length;
                // The first message of a batch always goes in, so one larger than the limit is
                // sent alone.
                if(retPoints.size() > 0 && payloadSize + pointSize > this.maxPayloadSize)
                {
                    break;
                }
                retPoints.add(dp);
                this.msgs.remove(0);
                payloadSize += pointSize;
            }
            if(retPoints.size() > 0)
            {
                wasSent = this.sink.send(retPoints);
                if(wasSent)
                {
                    this.totalOutgoingSize -= payloadSize;
                }
                else
                {
                    // The batch returns to the front in its order, and the next pass returns false
                    // without retrying.
                    this.msgs.addAll(0, retPoints);
                }
                retPoints.clear();
            }
            else
            {
                breaking = false;
            }

        }
        return wasSent;
    }
}
