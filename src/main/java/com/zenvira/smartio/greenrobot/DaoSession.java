/*
 * Gives each session its own copy of the GRApplication DAO config, so the identity scope chosen
 * for one session is not shared with other sessions, and exposes the DAO built on that copy.
 */
package com.zenvira.smartio.greenrobot;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;

import de.greenrobot.dao.AbstractDaoSession;

import de.greenrobot.dao.identityscope.IdentityScopeType;

import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig gRApplicationDaoConfig;

    private final GRApplicationDao gRApplicationDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The config is cloned before initIdentityScope so that the template held by DaoMaster is
        // left unchanged.
        gRApplicationDaoConfig = daoConfigMap.get(GRApplicationDao.class).clone();
        gRApplicationDaoConfig.initIdentityScope(type);

        gRApplicationDao = new GRApplicationDao(gRApplicationDaoConfig, this);

        registerDao(GRApplication.class, gRApplicationDao);
    }
    
    public void clear() {
        // Empties only the cache of entities already loaded; rows in the database are kept.
        gRApplicationDaoConfig.getIdentityScope().clear();
    }

    public GRApplicationDao getGRApplicationDao() {
        return gRApplicationDao;
    }

}
