/*
 * Reads photo, video or audio entries from the Android MediaStore through the app's content
 * resolver and turns them into file records or byte totals. The static sumFileSizes walks one
 * media query and adds up on-disk file lengths without keeping any records. load fills the
 * instance's items list and then recomputes totalSize from that list. Both skip rows whose path is
 * null or whose file is missing or is a directory, so results reflect only files actually present
 * on disk. After load returns, callers read results through getItemCount, getItem and getTotalSize
 * or through the public fields.
 */
package com.zenvira.smartio.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.zenvira.smartio.App;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;

import app.sync.MediaUris;

public class MediaFileIndex {
    /**
     * Selects which MediaStore collection, DATA column and sort order a query uses; a value
     * matching none of these branches queries nothing.
     */
    public enum MediaType {
        kASSET_PHOTO,
        kASSET_VIDEO,
        kASSET_AUDIO,
    }

    /**
     * One on-disk media file: the last path segment as name, the full path, the MediaStore bucket
     * display name, and the length in bytes read during load. As an inner class it needs an
     * enclosing MediaFileIndex, which load supplies.
     */
    public class MediaFileItem {
        public String name;
        public String path; /* local asset path */
        public String bucket;
        public long size;

        public MediaFileItem(int id, String name, String path, String bucket, long size) {
            this.name = name;
            this.path = path;
            this.bucket = bucket;
            this.size = size;
        }
    }

    /**
     * Recomputed at the end of each load from the files on disk rather than from the stored item
     * sizes. BigInteger cannot overflow however many large files are added.
     */
    public BigInteger totalSize = BigInteger.ZERO;
    /**
     * Filled in query order by load; each call appends without clearing, so entries from earlier
     * calls stay in the list.
     */
    public ArrayList<MediaFileItem> items = new ArrayList<>();

    public MediaFileIndex() {
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns null for an out-of-range index instead of throwing; for example, getItem(3) on a
     * three-item list gives null.
     */
    public MediaFileItem getItem(int index) {
        if ((index < 0) || (index >= items.size()))
            return null;
        return items.get(index);
    }

    /**
     * Gets the number of bytes taken up by the files of the specified media type listed in MediaStore
     * @param mediaType Photo, video, or audio
     * @param max The maximum number of items to summarize.  Set 0 to summarize all items.
     */
    static public BigInteger sumFileSizes(MediaType mediaType, int max) {
        BigInteger size = BigInteger.ZERO;
        String path;
        ContentResolver resolver;
        // Counts only files that exist and are not directories, so max limits the number of files
        // summed, not the number of rows read.
        int count = 0;

        // Photos are sorted by bucket name, and that order decides which files fall within max.
        if (mediaType == MediaType.kASSET_PHOTO) {
            String[] projection = {
                    MediaStore.Images.Media.DATA
            };
            resolver = App.getInstance().getApplicationContext().getContentResolver();
            Cursor cursor = resolver.query(MediaUris.imageContentUri(), projection, null, null, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            if ((cursor != null) && cursor.moveToFirst()) {
                do {
                    // A failure on one row is printed and skipped, and the loop moves on to the
                    // next row.
                    try {
                        path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        if (path != null) {
                            File file  = new File(path);
                            if (file.exists() && !file.isDirectory()) {
                                size = size.add(BigInteger.valueOf(file.length()));
                                count++;
                            }
                            // With max 2 and rows A (exists), B (missing), C (exists), count goes
                            // 1, 1, 2, so the loop breaks after C with size A+C. The check sits
                            // inside the null-path test, so a row with a null path never ends the
                            // loop. The break leaves the do-while itself.
                            if ((max > 0) && (count >= max))
                                break;
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            // Runs on every path through this branch, including an empty result, so the cursor is
            // released.
            if ((cursor != null) && !cursor.isClosed())
                cursor.close();
        }
        else if (mediaType == MediaType.kASSET_VIDEO) {
            String[] projection = {
                    MediaStore.Video.Media.DATA
            };
            resolver = App.getInstance().getApplicationContext().getContentResolver();
            // Videos are ordered by title, so max keeps the first titles in that order.
            Cursor cursor = resolver.query(MediaUris.videoContentUri(), projection, null, null, MediaStore.Video.VideoColumns.TITLE);
            if ((cursor != null) && cursor.moveToFirst()) {
                do {
                    try {
                        path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                        if (path != null) {
                            File file  = new File(path);
                            if (file.exists() && !file.isDirectory()) {
                                size = size.add(BigInteger.valueOf(file.length()));
                                count++;
                            }
                            if ((max > 0) && (count >= max))
                                break;
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                while (cursor.moveToNext());
            }
            if ((cursor != null) && !cursor.isClosed())
                cursor.close();
        }
        else if (mediaType == MediaType.kASSET_AUDIO) {
            String[] projection = {
                    MediaStore.Audio.Media.DATA
            };
            resolver = App.getInstance().getApplicationContext().getContentResolver();
            // Audio is ordered by title key, so max keeps the first entries in that order.
            Cursor cursor = resolver.query(MediaUris.audioContentUri(), projection, null, null, MediaStore.Audio.AudioColumns.TITLE_KEY);
            if ((cursor != null) && cursor.moveToFirst()) {
                do {
                    try {
                        path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        if (path != null) {
                            File file  = new File(path);
                            if (file.exists() && !file.isDirectory()) {
                                size = size.add(BigInteger.valueOf(file.length()));
                                count++;
                            }
                            if ((max > 0) && (count >= max))
                                break;
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                while (cursor.moveToNext());
            }
            if ((cursor != null) && !cursor.isClosed())
                cursor.close();
        }

        System.gc();

        return size;
    }

    /**
     * Loads the names and paths of all media files of the given type
     * @param mediaType
     * @param max The maximum number of items to load.  Set 0 to load all items.
     */
    public void load(MediaType mediaType, int max) {
        int id;
        String name, path, bucket;
        ContentResolver resolver;
        MediaFileItem item;
        long size;
        File assetFile;

        // Unlike sumFileSizes, this loop has no per-row try/catch, so an exception from the cursor
        // or a file check ends the whole load.
        if (mediaType == MediaType.kASSET_PHOTO) {
            String[] projection = {
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
            };
            resolver = App.getInstance().getApplicationContext().getContentResolver();
            Cursor cursor = resolver.query(MediaUris.imageContentUri(), projection, null, null, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            if ((cursor != null) && cursor.moveToFirst()) {
                do {
                    id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                    // name starts as the full path and is shortened only when a usable slash
                    // exists.
                    name = path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    bucket = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                    if (path != null) {
                        // For /sdcard/DCIM/a.jpg the index is 12 and name becomes a.jpg. A path
                        // with no slash (index -1) or ending in a slash (index+1 equals length)
                        // keeps the full path as name.
                        int index = path.lastIndexOf('/');
                        if ((index >= 0) && ((index + 1) < path.length()))
                            name = path.substring(index + 1, path.length());
                        assetFile = new File(path);
                        // Rows whose file is missing or is a directory are dropped, so the item
                        // count can be lower than the row count.
                        if (assetFile.exists() && !assetFile.isDirectory()){
                            size = assetFile.length();

                            item = new MediaFileItem(id, name, path, bucket, size);
                            items.add(item);
                        }
                    }
                } while (cursor.moveToNext());
            }
            if ((cursor != null) && !cursor.isClosed())
                cursor.close();
        }
        else if (mediaType == MediaType.kASSET_VIDEO) {
            String[] projection = {
                    MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME
            };
            resolver = App.getInstance().getApplicationContext().getContentResolver();
            // Videos are sorted by title, not by bucket, although the bucket is still read for
            // each item.
            Cursor cursor = resolver.query(MediaUris.videoContentUri(), projection, null, null, MediaStore.Video.VideoColumns.TITLE);
            if ((cursor != null) && cursor.moveToFirst()) {
                do {
                    id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                    name = path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    bucket = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME));
                    if (path != null) {
                        int index = path.lastIndexOf('/');
                        if ((index >= 0) && ((index + 1) < path.length()))
                            name = path.substring(index + 1, path.length());
                        assetFile = new File(path);
                        if (assetFile.exists() && !assetFile.isDirectory()) {
                            size = assetFile.length();

                            item = new MediaFileItem(id, name, path, bucket, size);
                            items.add(item);
                        }
                    }
                }
                while (cursor.moveToNext());
            }
            if ((cursor != null) && !cursor.isClosed())
                cursor.close();
        }
        else if (mediaType == MediaType.kASSET_AUDIO) {
            // The audio projection has no bucket column, so audio items are given an empty bucket
            // below.
            String[] projection = {
                    MediaStore.Audio.AudioColumns._ID,
                    MediaStore.Audio.Media.DATA
            };
            resolver = App.getInstance().getApplicationContext().getContentResolver();
            Cursor cursor = resolver.query(MediaUris.audioContentUri(), projection, null, null, MediaStore.Audio.AudioColumns.TITLE_KEY);
            if ((cursor != null) && cursor.moveToFirst()) {
                do {
                    id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
                    name = path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    if (path != null) {
                        int index = path.lastIndexOf('/');
                        if ((index >= 0) && ((index + 1) < path.length()))
                            name = path.substring(index + 1, path.length());
                        assetFile = new File(path);
                        if (assetFile.exists() && !assetFile.isDirectory()) {
                            size = assetFile.length();

                            item = new MediaFileItem(id, name, path, "", size);
                            items.add(item);
                        }
                    }
                }
                while (cursor.moveToNext());
            }
            if ((cursor != null) && !cursor.isClosed())
                cursor.close();
        }

        // Trimming happens only after every row is read and removes entries from the end, so the
        // first max items in list order are kept. With max 3 and 5 items, indices 4 and then 3 are
        // removed. Zero or a negative value keeps everything.
        if (max > 0) {
            while (items.size() > max) {
                items.remove(items.size() - 1);
            }
        }

        // Reset, then summed over the whole list, including entries from earlier loads, using each
        // file's current length. A file deleted since the scan adds 0, because File.length returns
        // 0 for a missing file.
        totalSize = BigInteger.ZERO;
        for (int i=0; i < items.size(); ++i) {
            item = items.get(i);
            assetFile = new File(item.path);
            size = assetFile.length();
            totalSize = totalSize.add(BigInteger.valueOf(size));
        }
    }

    /**
     * Holds the value from the most recent load, or zero before any load.
     */
    public BigInteger getTotalSize() {
        return totalSize;
    }
}
