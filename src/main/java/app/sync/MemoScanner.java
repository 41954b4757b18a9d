/*
 * Finds a memo folder under external storage and lists its files. findMemoFolder stores the folder
 * it finds in a static field. reloadFiles scans that folder recursively into the instance list and
 * sums the sizes into a static total, and getFile and getFileCount read the list afterwards. If no
 * folder was found, the scan starts from the path text "null". moveFile copies a file into an
 * external-storage subfolder taken from the new path.
 */
package app.sync;

import android.content.Context;
import android.os.Environment;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;

import app.transfer2.AccountName;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;

public class MemoScanner {
    /**
     * Static, so it is shared by all instances; only findMemoFolder sets it, and it stays null
     * until a folder matches.
     */
    public static File memoFolder;
    /**
     * Static, so any instance's reloadFiles overwrites the total that every other instance sees.
     */
    public static BigInteger totalSize = BigInteger.ZERO;
    public ArrayList<FileEntry> files;

    public class FileEntry {
        public String path;
        public long size;

        public FileEntry(String path, long size) {
            this.path = path;
            this.size = size;
        }
    }

    public MemoScanner() {
        this.files = new ArrayList<>();
    }

    public static boolean findMemoFolder() {
        final File folder = new File(getExternalStoragePath());
        if (folder.exists() && folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    // A top-level folder qualifies when its name ends in Memo and it directly
                    // holds a visible entry whose name contains .snb or .memo; the first such
                    // folder wins.
                    if (file.getName().endsWith("Memo")) {
                        String[] list = file.list();
                        if (list != null && list.length > 0) {
                            for (String inRoot : list) {
                                if (!new File(file + "/" + inRoot).isHidden() && (inRoot.contains(".snb") || inRoot.contains(".memo"))) {
                                    memoFolder = file;
                                    return true;
                                }
                            }
                        }
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public static String getMemoFolderPath() {
        return String.valueOf(memoFolder);
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean isInternalStorage(Context context, String path) {
        // Exact, case-sensitive match against the name AccountName returns when given the negated
        // isConnected flag.
        return path.equals(AccountName.getAccountName(context, !App.getInstance().isConnected));
    }

    public static boolean moveFile(String oldPath, String newPath) {
        int index1 = oldPath.lastIndexOf(47);
        File oldFile = new File(oldPath);
        // Example: newPath /storage/emulated/0/Notes/a.txt gives newRootName 0/Notes/a.txt and
        // root /Notes, which is recreated under external storage.
        int samsungIndex = newPath.lastIndexOf("0/");
        String newRootName = newPath.substring(samsungIndex);
        int secondIndex = newRootName.lastIndexOf("/");
        String root = newRootName.substring(1, secondIndex);
        File newPathFile = new File(Environment.getExternalStorageDirectory() + "/" + root);
        newPathFile.mkdirs();
        // The slice keeps the leading separator, so the same file name is placed under the new
        // folder.
        String document = oldPath.substring(index1, oldPath.length());
        File newFile = new File(newPathFile, document);
        try {
            AppUtils.copyFile(oldFile, newFile);
            // The source is deleted only after the copy returns without throwing; a failed copy
            // leaves it in place and returns false.
            oldFile.delete();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Depth-first walk that skips hidden entries, recurses into folders and appends each visible
     * file with its length.
     */
    public final void scanFiles(String startVal, int max) {

        String[] childFiles = startVal != null ? new File(startVal).list() : null;
        if (childFiles != null && childFiles.length != 0) {
            String path = null;
            for (int i = 0; i < childFiles.length; i++) {
                if (startVal != null) {
                    path = String.format("%s/%s", startVal, childFiles[i]);
                } else {
                    path = childFiles[i];
                }
                long size = 0;
                File childFile = new File(path);
                if (!childFile.isHidden()) {
                    boolean isDirectory = true;
                    String name = "";
                    if (!childFile.isDirectory()) {
                        name = childFile.getName();
                        size = childFile.length();
                        isDirectory = false;
                    }
                    if (isDirectory) {
                        scanFiles(path, max);
                    } else {
                        FileEntry newEntry = new FileEntry(startVal + "/" + name, size);
                        this.files.add(newEntry);
                    }
                }
            }
            // With max above zero, the list is trimmed to its first max entries after every
            // folder, including each recursive call; zero or less keeps everything.
            if (max > 0) {
                while (this.files.size() > max) {
                    ArrayList<FileEntry> arrayList = this.files;
                    arrayList.remove(arrayList.size() - 1);
                }
            }
        }
    }

    public int getFileCount() {
        return this.files.size();
    }

    public FileEntry getFile(int i) {
        // Out-of-range indexes return null instead of throwing.
        if (i < 0 || i >= this.files.size()) {
            return null;
        }
        return this.files.get(i);
    }

    public void reloadFiles(int max) {
        this.files.clear();
        // The sizes are summed as BigInteger, so the total does not overflow however many files
        // there are.
        scanFiles(getMemoFolderPath(), max);
        totalSize = BigInteger.ZERO;
        for (int i = 0; i < this.files.size(); i++) {
            FileEntry entry = this.files.get(i);
            totalSize = totalSize.add(BigInteger.valueOf(entry.size));
        }
    }

    public BigInteger getTotalSize() {
        return totalSize;
    }
}
