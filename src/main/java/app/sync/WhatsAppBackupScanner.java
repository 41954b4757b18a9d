/*
 * Finds the chat app's media folder on external storage and inspects it. Static helpers pick the
 * folder, check for and date its message database, move a file into the backup layout, and check
 * that the package is installed. An instance walks the folder recursively, collecting each file's
 * path and size into files, then sums the sizes into totalSize. computeTotalSize runs the
 * collection before summing, and getFileCount and getFile read the list it fills.
 */
package app.sync;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.zenvira.smartio.AppUtils;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;

/**
 * This class is for identifying files from WhatsApp's folder, they will be placed in a list.
 */

public class WhatsAppBackupScanner {
	public BigInteger totalSize = BigInteger.ZERO;

	public ArrayList<FileEntry> files;

	public static String getWhatsAppDirectory() {
		// The location under Android/media is preferred when it exists as a directory. Otherwise
		// the top-level folder path is returned, even if that folder is absent.
		File externalMediaFolderAndroid = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/media/com.whatsapp/WhatsApp");
		boolean hasAndroidFolder = externalMediaFolderAndroid.isDirectory();
		if (hasAndroidFolder) {
			Log.d("whatsappt", Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/media/com.whatsapp/WhatsApp");
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/media/com.whatsapp/WhatsApp";
		}
		Log.d("whatsappt", Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp");
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp";
	}

	public static boolean moveToWhatsAppBackup(String pathSrc, String pathDst) {
		File from = new File(pathSrc);
		// Keeps the destination from its last "WhatsApp/" segment up to and including the final
		// slash. For example, /x/WhatsApp/Media/Img/a.jpg becomes WhatsApp/Media/Img/. A path
		// without that segment throws here.
		pathDst = pathDst.substring(pathDst.lastIndexOf("WhatsApp/"));
		pathDst = pathDst.substring(0, pathDst.lastIndexOf("/") + 1);
		File to = null;
		// From API 30 the folder is rebuilt under Android/media, matching the location
		// getWhatsAppDirectory checks first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			to = new File(Environment.getExternalStorageDirectory() + "/Android/media/com.whatsapp/" + pathDst);
		} else {
			to = new File(Environment.getExternalStorageDirectory() + "/" + pathDst);
		}
		if (!to.exists())
			to.mkdirs();

		// The name keeps its leading slash, and File joins it under the target folder. A source
		// path with no slash would throw.
		String fileName = pathSrc.substring(pathSrc.lastIndexOf('/'), pathSrc.length());
		File resFile = new File(to, fileName);
		try {
			AppUtils.copyFile(from, resFile);
			// The source is deleted only after the copy returns without throwing. The delete
			// result is not checked.
			from.delete();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Path and byte size of one collected file.
	 */
	public class FileEntry {
		public String path;
		public long size;

		public FileEntry(String path, long size) {
			this.path = path;
			this.size = size;
		}
	}

	public static boolean hasMessageDatabase() {
		File databaseDirectory = new File(getWhatsAppDirectory() + "/Databases");
		String[] items = null;
		if (databaseDirectory.exists()) {
			if (databaseDirectory.isDirectory()) {
				items = databaseDirectory.list();
				if (items != null && items.length > 0) {
					for (String item : items) {
						// Matches any name that contains msgstore.db, so names with extra text
						// around it also count.
						if (item.contains("msgstore.db")) {
							return true;
						}
					}
				}
			}
		}
		return false;

	}

	public static long getDatabaseLastModified() {
		File databaseDirectory = new File(getWhatsAppDirectory() + "/Databases");
		String[] items = null;
		if (databaseDirectory.exists()) {
			if (databaseDirectory.isDirectory()) {
				items = databaseDirectory.list();
				if (items != null && items.length > 0) {
					for (String item : items) {
						// Returns the timestamp of the first match in list order, and File.list
						// gives no order guarantee. A result of 0 means no database was found.
						if (item.contains("msgstore.db")) {
							File fileDB = new File(databaseDirectory.getAbsolutePath() + "/" + item);
							return fileDB.lastModified();
						}
					}
				}
			}
		}
		return 0;

	}

	public static boolean isWhatsAppInstalled(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			// Installed state is known only from whether the lookup throws. The returned info is
			// ignored.
			pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public WhatsAppBackupScanner() {
		files = new ArrayList<FileEntry>();
	}

	public final void collectFiles(String rootPath) {
		String[] fileArray = null;
		if (rootPath != null) {
			File rootFile = new File(rootPath);
			fileArray = rootFile.list();
		}
		// A null root, an unreadable or empty directory, or a plain file all end the walk at this
		// level.
		if (fileArray == null || fileArray.length == 0)
			return;

		for (int i = 0; i < fileArray.length; i++) {
			String subPath = fileArray[i];
			if (rootPath != null) {
				subPath = rootPath + "/" + subPath;
			}
			File file = new File(subPath);
			boolean isDir = false;
			String filename = "";
			long size = 0;
			if (file.isDirectory()) {
				isDir = true;
			} else {
				filename = file.getName();
				size = file.length();
			}
			if (isDir) {
				collectFiles(subPath);
			} else {
				// Directories recurse and only files are recorded. The path is rebuilt from
				// rootPath and the name, which gives the same value as subPath.
				FileEntry entry = new FileEntry(rootPath + "/" + filename, size);
				files.add(entry);
			}
		}
	}

	public int getFileCount() {
		return files.size();
	}

	public FileEntry getFile(int index) {
		// An out-of-range index gives null instead of throwing.
		if (index < 0 || index >= files.size())
			return null;
		return (FileEntry) files.get(index);
	}

	public void computeTotalSize() {
		collectFiles(getWhatsAppDirectory());
		totalSize = BigInteger.ZERO;
		FileEntry entry;
		for (int i = 0; i < files.size(); i++) {
			entry = (FileEntry) files.get(i);
			// BigInteger avoids overflow when summing many large file sizes.
			totalSize = totalSize.add(BigInteger.valueOf(entry.size));
		}
	}

	public BigInteger getTotalSize() {
		return totalSize;
	}

}
