package app.util;

import java.io.File;

public final class FileNames {
    private FileNames() {
    }

    /** Whether dir already holds an entry called name. */
    public static boolean exists(File dir, String name) {
        return new File(dir, name).exists();
    }
}
