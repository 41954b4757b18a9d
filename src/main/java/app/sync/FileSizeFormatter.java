/*
 * Formats a byte count with binary units: 1536 gives "1.5 KB", 1048576 gives "1 MB", with at most
 * two decimals and no trailing zeros.
 */
package app.sync;

import java.text.DecimalFormat;

public class FileSizeFormatter {
    public static String formatFileSize(long fileSize) {
        int exponent = 0;
        double size = fileSize;

        while (size >= 1024) {
            exponent++;
            size /= 1024;
        }

        // A long stays below 8 EB, so the exponent never passes 6, the last index here.
        String[] units = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

        DecimalFormat format = new DecimalFormat("#.##");
        return format.format(size) + " " + units[exponent];
    }
}
