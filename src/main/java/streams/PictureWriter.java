package streams;

/** One contact as the receiver collects it: its JSON, then (after pause()) its photo. */
public class PictureWriter extends ByteStream {

    public PictureWriter() {
    }

    /** A contact whose JSON is already known. */
    public PictureWriter(String json) {
        byte[] bytes = json == null ? new byte[0] : json.getBytes();
        data.write(bytes, 0, bytes.length);
    }

    public void beginPicture() {
        pause();
    }

    public void writePicture(byte[] picture) {
        writeBytes(picture);
    }

    public void endPicture() {
        stop();
    }

    /** The photo, or null when the contact has none. */
    public byte[] getPicture() {
        return getAttachmentBytes();
    }
}
