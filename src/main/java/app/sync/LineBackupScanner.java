/*
 * Finds and moves chat backup files under the LINE_Backup folder on external storage. The static
 * helpers check for a backup or the installed app and move one file. scan fills an instance:
 * collectFiles walks the folder into the files list, scan trims that list and sums the sizes into
 * total_size, and getFileCount, getFile and getTotalSize read the result.
 */
package app.sync;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.zenvira.smartio.AppUtils;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;

public class LineBackupScanner {
    public BigInteger total_size = BigInteger.ZERO;
    public ArrayList<BackupFile> files = new ArrayList<BackupFile>();
    public LineBackupScanner(){

    }
    /**
     * Looks only at names directly inside the folder, not in subfolders; a missing folder, a plain
     * file at that path or an empty listing gives false.
     */
    public static boolean hasLineBackup(){
        File backup_folder = new File(getBackupDirPath());
        if(backup_folder.exists() && backup_folder.isDirectory()) {
            String[] files = backup_folder.list();
            if(files != null && files.length > 0) {
                for(String file: files) {
                    if(file.contains("LINE_Android-backup-chat")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * getPackageInfo throws when the package is absent, and any exception here is read as not
     * installed.
     */
    public static boolean isLineInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo("jp.naver.line.android", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (Exception e) {
            app_installed = false;
        }
        return app_installed;
    }
    public static String getBackupDirPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/LINE_Backup";
    }
    public static boolean moveBackupFile(String filePath, String newFilePath) {

        File backupFile = new File(filePath);

        // Example: newFilePath /a/LINE_Backup/sub/x.bak gives LINE_Backup/sub/x.bak, then
        // LINE_Backup/sub/, so the target folder is external storage plus /LINE_Backup/sub/.
        // newFilePath must contain LINE_Backup/, or substring throws before the try is reached.
        String newFileDir = newFilePath.substring(newFilePath.lastIndexOf("LINE_Backup/"));
        newFileDir = newFileDir.substring(0, newFileDir.lastIndexOf("/") + 1);
        File locationFolder = new File(Environment.getExternalStorageDirectory() + "/" + newFileDir);
        locationFolder.mkdirs();

        // The name keeps its leading slash, e.g. /x.bak, which File(parent, child) joins under the
        // target folder.
        String fileName = filePath.substring(filePath.lastIndexOf('/'), filePath.length());
        File locationFile = new File(locationFolder, fileName);

        try {
            // The source is deleted only after the copy returns without an exception, and false is
            // returned only when the copy throws.
            AppUtils.copyFile(backupFile, locationFile);
            backupFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    public BigInteger getTotalSize() {
        return total_size;
    }
    public class BackupFile {
        public String path;
        public long size;

        public BackupFile(String _path, long _size){
            path = _path;
            size = _size;
        }
    }
    /**
     * Depth-first: a directory makes this method call itself with that directory's path, and a
     * file is appended with path dir/name and its byte length. A null dir, or one that cannot be
     * listed or is empty, adds nothing.
     */
    public final void collectFiles(final String dir) {
        String root_path = dir;
        String[] files = null;
        if (root_path != null) {
            File root_dir = new File(root_path);
            files = root_dir.list();
        }
        if (files == null || files.length == 0) {
            return;
        }
        for (int i=0; i<files.length; i++) {
            String file = dir != null ? dir+"/"+files[i] : files[i];
            boolean is_folder = false;
            long size = 0;
            String name = "";
            File dirfile = new File(file);
            if (dirfile.isDirectory()) {
                is_folder = true;
            } else {
                name = dirfile.getName();
                size = dirfile.length();
            }
            if (is_folder) {
                collectFiles(file);
            } else {
                BackupFile backup_file = new BackupFile(dir +"/"+name, size);
                this.files.add(backup_file);
            }
        }
    }
    public int getFileCount() {
        return files.size();
    }
    public BackupFile getFile(int index) {
        if (index<0 || index>=files.size()) {
            return null;
        }
        return files.get(index);
    }
    public void scan() {
        scan(0);
    }

    /** max above 0 keeps only the first max files (a trial sends two items per category). */
    public void scan(int max) {
        String root_path = getBackupDirPath();
        // files is never cleared, so scanning the same instance twice appends every file again and
        // total_size counts it twice.
        collectFiles(root_path);
        // Example: with 5 files found and max 2, entries 2 to 4 are removed and the first 2 in
        // listing order stay; max 0 or below keeps all.
        if (max > 0 && files.size() > max) {
            files.subList(max, files.size()).clear();
        }
        // Recomputed from the kept entries only, e.g. sizes 300 and 500 give 800.
        total_size = BigInteger.ZERO;
        for (int i=0; i<files.size(); i++) {
            BackupFile file = files.get(i);
            BigInteger file_size = BigInteger.valueOf(file.size);
            total_size = total_size.add(file_size);
        }
    }
}
