/*
 * Creates, drops and registers the DAOs for all eleven tables of schema version 1, and hands out
 * DaoSession objects built on the same database. A caller opens the database through an OpenHelper
 * subclass, which creates every table on first open. The caller then builds a DaoMaster on that
 * database. Its constructor registers each DAO class so that newSession can pass their
 * configurations to the session.
 */
package com.rensavel.shop.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper as the database version; raising it makes the helper call
     * onUpgrade on databases created at a lower version.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        VipInfoDao.createTable(db, ifNotExists);
        VipBillDao.createTable(db, ifNotExists);
        AllVipsBillDao.createTable(db, ifNotExists);
        IncomeBillDao.createTable(db, ifNotExists);
        QandADao.createTable(db, ifNotExists);
        VipTypeDao.createTable(db, ifNotExists);
        BillTypeDao.createTable(db, ifNotExists);
        VipExtraInfoDao.createTable(db, ifNotExists);
        BillExtraInfoDao.createTable(db, ifNotExists);
        HuodongInfoDao.createTable(db, ifNotExists);
        CouponInfoDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        VipInfoDao.dropTable(db, ifExists);
        VipBillDao.dropTable(db, ifExists);
        AllVipsBillDao.dropTable(db, ifExists);
        IncomeBillDao.dropTable(db, ifExists);
        QandADao.dropTable(db, ifExists);
        VipTypeDao.dropTable(db, ifExists);
        BillTypeDao.dropTable(db, ifExists);
        VipExtraInfoDao.dropTable(db, ifExists);
        BillExtraInfoDao.dropTable(db, ifExists);
        HuodongInfoDao.dropTable(db, ifExists);
        CouponInfoDao.dropTable(db, ifExists);
    }

    /**
     * Leaves onUpgrade to subclasses, since SQLiteOpenHelper declares it abstract.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passes false because onCreate runs only for a database with no schema yet, so no
            // table can already exist.
            createAllTables(db, false);
        }
    }

    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Every table is dropped with IF EXISTS and then recreated, so all stored rows are
            // lost on any upgrade.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    /**
     * The DAO classes registered here form the configuration map that every session from
     * newSession receives.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(VipInfoDao.class);
        registerDaoClass(VipBillDao.class);
        registerDaoClass(AllVipsBillDao.class);
        registerDaoClass(IncomeBillDao.class);
        registerDaoClass(QandADao.class);
        registerDaoClass(VipTypeDao.class);
        registerDaoClass(BillTypeDao.class);
        registerDaoClass(VipExtraInfoDao.class);
        registerDaoClass(BillExtraInfoDao.class);
        registerDaoClass(HuodongInfoDao.class);
        registerDaoClass(CouponInfoDao.class);
    }

    public DaoSession newSession() {
        // Session identity scope keeps one object per key within the session, so loading the same
        // row twice returns the same instance.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    /**
     * Lets the caller choose the identity scope instead of the Session default.
     */
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
