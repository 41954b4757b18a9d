package streams;

import java.io.ByteArrayOutputStream;

/**
 * An item the receiver collects in memory from its data packets. It has two parts: what is written before pause()
 * (the item's JSON, read with getData()) and what is written after it (an attachment such as an MMS part or a
 * contact photo). stop() and finish() mark the item complete; they do not drop later writes.
 */
public class ByteStream {

    protected ByteArrayOutputStream data = new ByteArrayOutputStream();
    protected ByteArrayOutputStream attachment;
    protected boolean finished;

    public void start() {
        data = new ByteArrayOutputStream();
        attachment = null;
        finished = false;
    }

    public void open() {
        start();
    }

    public void writeBytes(byte[] bytes) {
        (attachment != null ? attachment : data).write(bytes, 0, bytes.length);
    }

    /** Ends the first part: what follows is the attachment. */
    public void pause() {
        attachment = new ByteArrayOutputStream();
    }

    public void stop() {
        finished = true;
    }

    public void finish() {
        finished = true;
    }

    public void close() {
        data = new ByteArrayOutputStream();
        attachment = null;
    }

    public byte[] getData() {
        return data.toByteArray();
    }

    /** The bytes written after pause(), or null when there were none. */
    protected byte[] getAttachmentBytes() {
        return attachment == null || attachment.size() == 0 ? null : attachment.toByteArray();
    }
}
