package streams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * One file as the receiver collects it (a picture, video, song, document, backup or setting). The bytes written
 * after open() go to a temporary file in the app's temporary folder (on Android its cache); after finish() the file
 * is closed and what is written next (the item's info) is kept in memory for getData().
 */
public class FileStream {

    public String name;
    public String clientPath;
    public File file;
    private FileOutputStream out;
    private final ByteArrayOutputStream info = new ByteArrayOutputStream();
    private boolean fileDone;

    public FileStream(String name) {
        this(name, "");
    }

    /** clientPath: the file's path on the sender, when known. */
    public FileStream(String name, String clientPath) {
        this.name = name;
        this.clientPath = clientPath;
    }

    public void open() {
        try {
            // a folder of its own, so the file keeps its name when it is moved to its place
            String safe = new File(name == null ? "" : name).getName();
            file = new File(Files.createTempDirectory("rx").toFile(), safe.isEmpty() ? "file" : safe);
            out = new FileOutputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void writeBytes(byte[] bytes) {
        if (fileDone) {
            info.write(bytes, 0, bytes.length);
            return;
        }
        try {
            if (out != null) {
                out.write(bytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // a file that cannot be written whole is dropped, so it is not saved as received
            closeFile();
            file.delete();
        }
    }

    /** The file is complete. */
    public void finish() {
        closeFile();
        fileDone = true;
    }

    public void stop() {
        closeFile();
    }

    /** Drops a file that did not arrive whole; a finished file stays. */
    public void cancel() {
        if (!fileDone) {
            closeFile();
            if (file != null) {
                file.delete();
            }
            fileDone = true;
        }
    }

    public void cancelFile(String fileName) {
        if (fileName != null && fileName.equals(name)) {
            cancel();
        }
    }

    private void closeFile() {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        out = null;
    }

    public byte[] getData() {
        return info.toByteArray();
    }

    public String getFilePath() {
        return file == null ? "" : file.getPath();
    }

    public String getPath() {
        return getFilePath();
    }

    public String getName() {
        return name;
    }

    /** The sender's path of the file: the receiver keeps it in a folder named as the sender's folder. */
    public void setAssetPath(String path) {
        File folder = new File(path).getParentFile();
        clientPath = folder == null ? "" : folder.getName();
    }

    public String getClientPath() {
        return clientPath;
    }

    /** The name the file is saved under. */
    public String getUserName() {
        return name;
    }

    /** The name its progress is shown under. */
    public String getTransferName() {
        return name;
    }
}
