/*
 * Holds one stored application row (id, display name, package name, installed flag) and converts
 * the two names to and from JSON. When a DAO attaches the entity it calls __setDaoSession. After
 * that, delete, refresh and update act directly on the row. On a detached entity, each of those
 * three calls throws DaoException instead.
 */
package com.zenvira.smartio.greenrobot;

import de.greenrobot.dao.AbstractDao;

import de.greenrobot.dao.DaoException;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GRApplication {

    /**
     * Stays null until the row is inserted; the DAO then sets it from the new row id.
     */
    private Long id;
    /** Not-null value. */
    private String appName;
    /** Not-null value. */
    private String pkgName;
    private boolean installed;

    /**
     * Marked transient so that the session and DAO references are not serialized with the entity.
     */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient GRApplicationDao myDao;



    public GRApplication() {
    }

    public GRApplication(Long id) {
        this.id = id;
    }

    public GRApplication(Long id, String appName, String pkgName, boolean installed) {
        this.id = id;
        this.appName = appName;
        this.pkgName = pkgName;
        this.installed = installed;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

    /** Not-null value. */
    public String getAppName() {
        return appName;
    }

    public Long getId() {
        return id;
    }

    public boolean getInstalled() {
        return installed;
    }

    /** Not-null value. */
    public String getPkgName() {
        return pkgName;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getGRApplicationDao() : null;
    }

    /**
     * Reads only appName and pkgName, so id and installed keep their current values. Malformed
     * text or a missing key makes JSONObject throw; the stack trace is printed and false is
     * returned. For example, {"appName":"Mail"} sets appName to "Mail", then fails on pkgName and
     * returns false with appName already changed.
     */
    public boolean setValuesWithJson(String jsonVal)
    {
        try {
            JSONObject jsonObject=new JSONObject(jsonVal);
            setAppName(String.valueOf(jsonObject.get("appName")));
            setPkgName(String.valueOf(jsonObject.get("pkgName")));
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String jsonString()
    {
        // The map holds only the two names, so id and installed are never part of the JSON.
        HashMap<String, Object> jsonMap=new HashMap<String, Object>(5);
        jsonMap.put("appName", appName);
        jsonMap.put("pkgName", pkgName);

        JSONObject jsonObject=new JSONObject(jsonMap);
        return jsonObject.toString();
    }



    /** Returns the number of stored applications. */
    public static long getInstalledCount(DaoSession dsession) {
        // Counts every row in the table, whatever its installed flag says.
        return dsession.getGRApplicationDao().queryBuilder().count();
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.refresh(this);
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

}
