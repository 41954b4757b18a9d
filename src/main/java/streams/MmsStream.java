package streams;

/** One MMS as the receiver collects it: its JSON, then (after pause()) its part's data. */
public class MmsStream extends ByteStream {

    public byte[] getAttachment() {
        return getAttachmentBytes();
    }
}
