/*
 * Reports storage sizes in bytes by multiplying StatFs block counts by the block size.
 */
package app.sync;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageStats {
    public static long getExternalAvailableBytes() {
        long bytes;
        if (isExternalStorageMounted()) {
            File external = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(external.getPath());
            // bytes is a long, so the product is computed in long arithmetic and does not overflow
            // int.
            bytes = stat.getBlockSize();
            return stat.getAvailableBlocks() * bytes;
        }
        return 0L;
    }

    public static long getInternalTotalBytes() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long bytes = stat.getBlockSize();
        return stat.getBlockCount() * bytes;
    }

    /**
     * Adds the internal partition's total size to the free space on external storage; an unmounted
     * external volume adds 0.
     */
    public static long getTotalStorageBytes() {
        return getInternalTotalBytes() + getExternalAvailableBytes();
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals("mounted");
    }
}
