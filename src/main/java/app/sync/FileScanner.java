/*
 * Scans external storage recursively for files whose paths end in chosen extensions. The static
 * sumFileSizes path totals bytes per extension into a map, and scanSizes runs it from the storage
 * root and hands the map to the app's contactStore. The instance scan path collects one FileEntry
 * per matching file into files, trims the list and recomputes totalSize. totalSize is static, so
 * every instance shares it and each scan overwrites it; both walkers list directories through an
 * ExcludeNameFilter built from the same fixed name.
 */
package app.sync;

import android.os.Environment;
import android.util.Log;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.my.hi.data.transfer.client.R;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FileScanner {
    public static BigInteger totalSize = BigInteger.ZERO;

    static {
        // Runs when the class is first loaded and calls App.getContext(), so the app context must
        // be ready before anything touches this class.
        new StringBuilder().append(App.getContext().getString(R.string.app_name)).append("_logs");
        new HashMap<>();
    }

    /**
     * Filled by collectFiles; scan does not clear it, so scanning the same instance twice appends
     * the second results after the first.
     */
    public ArrayList<FileEntry> files;

    public FileScanner() {
        files = new ArrayList<>();
    }

    /**
     * Example: with filter [pdf], the returned map holds the single key "pdf" with the total byte
     * count as a double; an extension with no matching file gets no key.
     */
    public static HashMap<String, Double> scanSizes(ArrayList<String> filter) {
        HashMap<String, Double> extSizes = sumFileSizes(filter, new File(externalStoragePath()));

        App.getInstance().contactStore.applySizes(extSizes);
        return extSizes;
    }

    public static String externalStoragePath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static HashMap<String, Double> sumFileSizes(
            ArrayList<String> filter, File current) {
        HashMap<String, Double> fileTypes = new HashMap<>();
        try {
            File[] files = current.listFiles(new ExcludeNameFilter("Smart_Transfer_logs"));
            // listFiles returns null for a path that is not a listable directory, and that level
            // then contributes an empty map.
            if (files == null) {
                return fileTypes;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i] != null) {
                    if (files[i].isDirectory()) {
                        // Child totals are merged key by key: 2500 pdf bytes in a subfolder and
                        // 1000 pdf bytes at this level give 3500.0 for "pdf".
                        HashMap<String, Double> extSizes = sumFileSizes(filter, files[i]);
                        for (Map.Entry<String, Double> es : extSizes.entrySet()) {
                            if (es.getValue() != null) {
                                double fsz = 0;
                                if (fileTypes
                                        .containsKey(es.getKey())) {
                                    fsz = AppUtils.parseDouble(String
                                            .valueOf(fileTypes
                                                    .get(es.getKey())));
                                    ;
                                }
                                fsz += (double) es.getValue();
                                fileTypes.put(es.getKey(), fsz);
                            }
                        }
                    } else {
                        File file = files[i];
                        if (file.exists()) {
                            for (int j = 0; j < filter.size(); j++) {
                                String ext = filter.get(j);
                                // Only the path is lower-cased, so filter entries must be lower
                                // case: "Report.PDF" matches "pdf", but a filter entry "PDF" never
                                // matches.
                                if (file.getPath().toLowerCase()
                                        .endsWith("." + ext)) {
                                    double fsz = 0;
                                    if (fileTypes
                                            .containsKey(ext))
                                        fsz = AppUtils.parseDouble(String
                                                .valueOf(fileTypes
                                                        .get(ext)));
                                    fsz += file.length();
                                    fileTypes.put(ext, fsz);
                                    // Stopping at the first match counts a file once, under the
                                    // earliest matching filter entry.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure part-way returns the totals gathered at this level before it.
            e.printStackTrace();
        }
        return fileTypes;
    }

    /**
     * Every entry is lower case, as the extension match requires.
     */
    public static ArrayList<String> defaultExtensions() {
        ArrayList<String> filter = new ArrayList<>();

        filter.add("pdf");
        filter.add("docx");
        filter.add("pptx");
        filter.add("txt");
        filter.add("xlsx");

        return filter;
    }

    public int getFileCount() {
        return files.size();
    }

    public FileEntry getFile(int index) {
        // Out-of-range indexes give null instead of an exception.
        if (index < 0 || index >= files.size())
            return null;
        return files.get(index);
    }

    public void scan(int maxCount, ArrayList<String> filter) {
        collectFiles(filter, new File(externalStoragePath()));

        // Keeps the first maxCount entries in traversal order; zero or less keeps all.
        if (maxCount > 0) {
            while (files.size() > maxCount)
                files.remove(files.size() - 1);
        }

        // The total is rebuilt from the kept entries only: sizes 100, 200 and 300 with maxCount 2
        // give 300. A BigInteger sum cannot overflow as a long would.
        totalSize = BigInteger.ZERO;
        for (int i = 0; i < files.size(); i++) {
            FileEntry file = files.get(i);
            totalSize = totalSize.add(BigInteger.valueOf(file.size));
        }
    }

    /**
     * Same walk and extension match as sumFileSizes, but records each matching file in files
     * instead of summing sizes.
     */
    public final void collectFiles(ArrayList<String> filter, File current) {
        try {
            File[] files = current.listFiles(new ExcludeNameFilter("Smart_Transfer_logs"));
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i] != null) {
                    Log.v("issue_file_name", "files[i] = " + files[i].getName());
                    if (files[i].isDirectory()) {
                        collectFiles(filter, files[i]);
                    } else {
                        File file = files[i];
                        if (file.exists()) {
                            for (int j = 0; j < filter.size(); j++) {
                                String ext = filter.get(j);
                                if (file.getPath().toLowerCase()
                                        .endsWith("." + ext)) {
                                    Log.v("file_issue", "size, file.getPath = " + file.getPath());
                                    FileEntry fileEntry = new FileEntry(file.getPath(), file.length());

                                    this.files.add(fileEntry);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (java.lang.StackOverflowError e) {
            // StackOverflowError is an Error, not an Exception, so it needs its own catch; entries
            // added before it stay in files.
            e.printStackTrace();
            Log.v("file_issue", "e = " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("file_issue", "e = " + e.getMessage());
        }
    }

    public BigInteger getTotalSize() {
        return totalSize;
    }

    /**
     * Inner, non-static class, so each entry needs an enclosing FileScanner; size holds
     * File.length() in bytes.
     */
    public class FileEntry {
        public String path;
        public long size;

        public FileEntry(String path, long sizeBytes) {
            this.path = path;
            this.size = sizeBytes;
        }
    }
}
