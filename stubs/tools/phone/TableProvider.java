/*
 * STAND-IN (not part of the app): the phone's own content providers (contacts, calendar, call log, SMS/MMS, browser
 * bookmarks, media), which Robolectric does not have. One instance per authority keeps one in-memory SQLite database:
 * a URI's path names the table (its numbers are row ids), columns are added as rows and queries name them, and
 * applyBatch with back-references is the platform's own. raw_contacts/N/entity answers the data rows of raw contact N,
 * and a row's file (MMS part, contact photo) is kept beside the database; a photo written to a raw contact's display_photo
 * also shows as its photo data row, as on a phone.
 */

package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TableProvider extends ContentProvider {
    private static final Pattern MISSING = Pattern.compile("no such column: ?\"?([A-Za-z0-9_.]+)");
    private SQLiteDatabase db;
    private File files;
    private final java.util.Map<String, String> photosShown = new java.util.HashMap<>();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        try {
            files = java.nio.file.Files.createTempDirectory(org.robolectric.RuntimeEnvironment.getTempDirectory().getBasePath(), "provider").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** Table name and row id of a URI: content://sms/inbox/4 is table sms_inbox, row 4; no path is table main. */
    private String table(Uri uri) {
        List<String> names = new ArrayList<>();
        for (String s : uri.getPathSegments()) {
            // MediaStore's primary volume is its external volume
            if (s.equals("external_primary")) s = "external";
            if (!s.matches("\\d+") && !s.equals("entity")) names.add(s.replaceAll("[^A-Za-z0-9_]", "_"));
        }
        if (uri.getPathSegments().contains("entity") || isPhoto(uri)) return "data";
        return names.isEmpty() ? "main" : String.join("_", names);
    }

    /** contacts/N/photo: the photo data row of contact N. */
    private static boolean isPhoto(Uri uri) {
        return uri.getPathSegments().size() == 3 && uri.getPathSegments().get(2).equals("photo");
    }

    private String rowId(Uri uri) {
        String id = null;
        for (String s : uri.getPathSegments()) if (s.matches("\\d+")) id = s;
        return id;
    }

    private String where(Uri uri, String selection) {
        String id = rowId(uri);
        if (id == null) return selection;
        String col = uri.getPathSegments().contains("entity") ? "raw_contact_id" : isPhoto(uri) ? "contact_id" : "_id";
        String own = col + " = " + Long.parseLong(id) + (isPhoto(uri) ? " AND mimetype = 'vnd.android.cursor.item/photo'" : "");
        return selection == null || selection.isEmpty() ? own : "(" + selection + ") AND " + own;
    }

    private void addColumn(String table, String column) {
        addColumn(table, column, "");
    }

    /** A column that first gets a number holds numbers (compares with '1' as the phone's typed columns do). */
    private void addColumn(String table, String column, String type) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) if (c.getString(1).equalsIgnoreCase(column)) return;
        }
        db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + column + "\" " + type);
    }

    /** Runs a statement, adding each column it names that the table does not have yet. */
    private <T> T withColumns(String table, java.util.function.Supplier<T> statement) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        addColumn(table, "data_id");
        for (int i = 0; ; i++) {
            try {
                return statement.get();
            } catch (SQLiteException e) {
                Matcher m = MISSING.matcher(String.valueOf(e.getMessage()));
                if (i > 50 || !m.find()) throw e;
                String col = m.group(1);
                addColumn(table, col.substring(col.lastIndexOf('.') + 1));
            }
        }
    }

    /** A photo written to raw_contacts/N/display_photo becomes raw contact N's photo row (data15), as on a phone. */
    private void showDisplayPhotos() {
        File[] written = files.listFiles((dir, name) -> name.startsWith("raw_contacts_display_photo_"));
        for (File f : written == null ? new File[0] : written) {
            String raw = f.getName().substring("raw_contacts_display_photo_".length());
            String version = f.lastModified() + ":" + f.length();
            if (version.equals(photosShown.put(raw, version))) continue;
            ContentValues photo = new ContentValues();
            photo.put("raw_contact_id", Long.parseLong(raw));
            photo.put("mimetype", "vnd.android.cursor.item/photo");
            try {
                photo.put("data15", java.nio.file.Files.readAllBytes(f.toPath()));
            } catch (IOException e) {
                continue;
            }
            withColumns("data", () -> db.delete("data", "raw_contact_id = ? AND mimetype = ?", new String[]{raw, "vnd.android.cursor.item/photo"}));
            insert(Uri.parse("content://com.android.contacts/data"), photo);
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String table = table(uri);
        if (table.equals("data")) showDisplayPhotos();
        if (projection != null) for (String p : projection) if (p.matches("[A-Za-z0-9_]+")) addColumn(table, p);
        return new AllColumns(withColumns(table, () -> db.query(table, projection, where(uri, selection), args, null, null, sort)));
    }

    /** As the phone's providers have every column of their schema, a column no row has set reads as null. */
    static class AllColumns extends android.database.CursorWrapper {
        final List<String> unset = new ArrayList<>();

        AllColumns(Cursor c) {
            super(c);
        }

        @Override
        public int getColumnIndex(String name) {
            int i = super.getColumnIndex(name);
            if (i >= 0) return i;
            if (!unset.contains(name)) unset.add(name);
            return super.getColumnCount() + unset.indexOf(name);
        }

        @Override
        public int getColumnIndexOrThrow(String name) {
            return getColumnIndex(name);
        }

        boolean isUnset(int i) {
            return i >= super.getColumnCount();
        }

        @Override public boolean isNull(int i) { return isUnset(i) || super.isNull(i); }
        @Override public String getString(int i) { return isUnset(i) ? null : super.getString(i); }
        @Override public int getInt(int i) { return isUnset(i) ? 0 : super.getInt(i); }
        @Override public long getLong(int i) { return isUnset(i) ? 0 : super.getLong(i); }
        @Override public double getDouble(int i) { return isUnset(i) ? 0 : super.getDouble(i); }
        @Override public byte[] getBlob(int i) { return isUnset(i) ? null : super.getBlob(i); }
        @Override public int getType(int i) { return isUnset(i) ? FIELD_TYPE_NULL : super.getType(i); }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        ContentValues v = values == null ? new ContentValues() : values;
        for (String k : v.keySet()) addColumn(table, k, v.get(k) instanceof Number ? "INTEGER" : "");
        long id = withColumns(table, () -> db.insert(table, "_id", v));
        if (id < 0) return null;
        ContentValues self = new ContentValues();
        self.put("data_id", id);
        // the contacts provider joins each raw contact (and its data) to a contact
        if (table.equals("raw_contacts") && !v.containsKey("contact_id")) self.put("contact_id", id);
        if (table.equals("data") && !v.containsKey("contact_id") && v.containsKey("raw_contact_id")) {
            addColumn("raw_contacts", "contact_id");
            try (Cursor c = db.rawQuery("SELECT contact_id FROM raw_contacts WHERE _id = ?", new String[]{v.getAsString("raw_contact_id")})) {
                if (c.moveToFirst()) self.put("contact_id", c.getLong(0));
            }
        }
        for (String k : self.keySet()) addColumn(table, k, "INTEGER");
        db.update(table, self, "_id = " + id, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        String table = table(uri);
        for (String k : values.keySet()) addColumn(table, k);
        return withColumns(table, () -> db.update(table, values, where(uri, selection), args));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        String table = table(uri);
        return withColumns(table, () -> db.delete(table, where(uri, selection), args));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** A row's file, e.g. an MMS part's bytes or a contact's photo. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        File file = new File(files, table(uri) + "_" + rowId(uri));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
