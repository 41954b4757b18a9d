package app.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * One open text log file under dir; each write is one line, flushed at once.
 */
public class LogWriter {
    private final File file;
    private Writer out;

    /** append keeps what the file already holds; otherwise it starts empty. */
    public LogWriter(String dir, String fileName, boolean append) {
        File folder = new File(dir);
        folder.mkdirs();
        file = new File(folder, fileName);
        try {
            out = new FileWriter(file, append);
        } catch (IOException e) {
            out = null;
        }
    }

    public synchronized void write(String message) {
        if (out == null) {
            return;
        }
        try {
            out.write(String.valueOf(message));
            out.write('\n');
            out.flush();
        } catch (IOException ignored) {
        }
    }

    /** Closes the file; returns null, the writer the caller keeps from then on. */
    public synchronized LogWriter close() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            out = null;
        }
        return null;
    }

    public String getPath() {
        return file.getPath();
    }

    public boolean isOpen() {
        return out != null;
    }
}
