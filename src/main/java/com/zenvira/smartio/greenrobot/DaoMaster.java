/*
 * Sets up the greenDAO database for a schema with one table, GRAPPLICATION. The static create and
 * drop helpers pass the work to GRApplicationDao, the constructor registers that DAO's config, and
 * each newSession builds a DaoSession from the registered configs. OpenHelper creates the tables
 * when SQLiteOpenHelper first creates the database. DevOpenHelper handles a version change by
 * dropping every table and creating it again, so stored rows are lost on upgrade.
 */
package com.zenvira.smartio.greenrobot;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;

import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * SQLiteOpenHelper receives this number, and raising it sends an existing database through
     * onUpgrade.
     */
    public static final int SCHEMA_VERSION = 1000;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        GRApplicationDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        GRApplicationDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // The registration has to happen here because the DaoSession constructor looks this class
        // up in daoConfigMap, and calling clone on a missing (null) config would throw a
        // NullPointerException.
        registerDaoClass(GRApplicationDao.class);
    }

    @Override
    public DaoSession newSession() {
        // Session scope keeps at most one entity instance per row id for the life of the session.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }

    /** WARNING: Drops all tables on upgrade! */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }

}
