/*
 * Maps GRApplication objects to the GRAPPLICATION table for greenDAO. Properties fixes the column
 * order, and bindValues and both readEntity methods use that same order (id, APP_NAME, PKG_NAME,
 * INSTALLED) for statement parameters and cursor columns. The session-aware constructor keeps the
 * DaoSession so that attachEntity can pass it to each entity it attaches. That lets the entity
 * call update, refresh and delete on itself.
 */
package com.zenvira.smartio.greenrobot;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;

import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "GRAPPLICATION".
*/
public class GRApplicationDao extends AbstractDao<GRApplication, Long> {

    public static final String TABLENAME = "GRAPPLICATION";

    /**
     * Properties of entity GRApplication.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal; it must match the column position in
         * createTable and the cursor offsets used below.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AppName = new Property(1, String.class, "appName", false, "APP_NAME");
        public final static Property PkgName = new Property(2, String.class, "pkgName", false, "PKG_NAME");
        public final static Property Installed = new Property(3, boolean.class, "installed", false, "INSTALLED");
    };

    private DaoSession daoSession;


    public GRApplicationDao(DaoConfig config) {
        super(config);
    }
    
    public GRApplicationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is true, creating a table that already exists does nothing instead of
        // raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'GRAPPLICATION' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'APP_NAME' TEXT NOT NULL ," + // 1: appName
                "'PKG_NAME' TEXT NOT NULL ," + // 2: pkgName
                "'INSTALLED' INTEGER NOT NULL );"); // 3: installed
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GRAPPLICATION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, GRApplication entity) {
        // The statement is reused, so it is cleared first. A null id then leaves parameter 1
        // unbound, which makes it NULL, and SQLite assigns a new row id instead of carrying over
        // the id from the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // bindString rejects null, so both names must be set before an insert or update.
        stmt.bindString(2, entity.getAppName());
        stmt.bindString(3, entity.getPkgName());
        // Booleans are stored as integers, 1 for true and 0 for false; the read methods treat any
        // non-zero value as true.
        stmt.bindLong(4, entity.getInstalled() ? 1L: 0L);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column, so the same code can read rows
        // whose columns do not start at index zero.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GRApplication readEntity(Cursor cursor, int offset) {
        GRApplication entity = new GRApplication( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // appName
            cursor.getString(offset + 2), // pkgName
            cursor.getShort(offset + 3) != 0 // installed
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GRApplication entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAppName(cursor.getString(offset + 1));
        entity.setPkgName(cursor.getString(offset + 2));
        entity.setInstalled(cursor.getShort(offset + 3) != 0);
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(GRApplication entity, long rowId) {
        // Runs after an insert so that the entity carries the row id SQLite assigned.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GRApplication entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean isEntityUpdateable() {
        return true;
    }
    
    @Override
    public void attachEntity(GRApplication entity) {
        super.attachEntity(entity);
        // Passes this DAO's session to the entity. If the single-argument constructor was used,
        // daoSession is null and the entity stays detached.
        entity.__setDaoSession(daoSession);
    }

}
