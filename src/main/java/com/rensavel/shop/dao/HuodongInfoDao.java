/*
 * Translates HuodongInfo objects to and from rows of the HUODONG_INFO table for the greenDAO base
 * class, which calls these overrides whenever it saves, loads or refreshes such an object. Writing
 * goes object to getters to bindValues to statement. Reading goes cursor to readEntity to a new or
 * existing object. After an insert, updateKeyAfterInsert puts the row id into the object. The ten
 * column positions are fixed in Properties, the CREATE TABLE text, the bind indices and the cursor
 * offsets, and a change to one needs the same change in the others.
 */
package com.rensavel.shop.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table HUODONG_INFO.
 */
public class HuodongInfoDao extends AbstractDao<HuodongInfo, Long> {

    public static final String TABLENAME = "HUODONG_INFO";

    /**
     * Properties of entity HuodongInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Positions here run 0 to 9 in the same order as createTable; Id alone is marked as
         * primary key and maps to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Shopid = new Property(1, String.class, "shopid", false, "SHOPID");
        public final static Property Huodongid = new Property(2, String.class, "huodongid", false, "HUODONGID");
        public final static Property Title = new Property(3, String.class, "title", false, "TITLE");
        public final static Property Expiretime = new Property(4, String.class, "expiretime", false, "EXPIRETIME");
        public final static Property Defaulthuodong = new Property(5, String.class, "defaulthuodong", false, "DEFAULTHUODONG");
        public final static Property Orderover = new Property(6, String.class, "orderover", false, "ORDEROVER");
        public final static Property Checkover = new Property(7, String.class, "checkover", false, "CHECKOVER");
        public final static Property Checking = new Property(8, String.class, "checking", false, "CHECKING");
        public final static Property Date = new Property(9, java.util.Date.class, "date", false, "DATE");
    }

    public HuodongInfoDao(DaoConfig config) {
        super(config);
    }

    public HuodongInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Passing false makes the statement fail on a database that already holds this table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Inserting with a null id leaves _id to AUTOINCREMENT; DATE is INTEGER because it holds
        // millisecond counts.
        db.execSQL("CREATE TABLE " + constraint + "'HUODONG_INFO' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'SHOPID' TEXT," + // 1: shopid
                "'HUODONGID' TEXT," + // 2: huodongid
                "'TITLE' TEXT," + // 3: title
                "'EXPIRETIME' TEXT," + // 4: expiretime
                "'DEFAULTHUODONG' TEXT," + // 5: defaulthuodong
                "'ORDEROVER' TEXT," + // 6: orderover
                "'CHECKOVER' TEXT," + // 7: checkover
                "'CHECKING' TEXT," + // 8: checking
                "'DATE' INTEGER);"); // 9: date
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table throws.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'HUODONG_INFO'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, HuodongInfo entity) {
        // Clearing is required because the statement is reused: a null field below is skipped, and
        // without the clear it would inherit the value bound for the previous object instead of
        // becoming NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Index 1 is column position 0, since bind indices count from one; each later column
            // uses its position plus one, ending with date at 10.
            stmt.bindLong(1, id);
        }

        String shopid = entity.getShopid();
        if (shopid != null) {
            stmt.bindString(2, shopid);
        }

        String huodongid = entity.getHuodongid();
        if (huodongid != null) {
            stmt.bindString(3, huodongid);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(4, title);
        }

        String expiretime = entity.getExpiretime();
        if (expiretime != null) {
            stmt.bindString(5, expiretime);
        }

        String defaulthuodong = entity.getDefaulthuodong();
        if (defaulthuodong != null) {
            stmt.bindString(6, defaulthuodong);
        }

        String orderover = entity.getOrderover();
        if (orderover != null) {
            stmt.bindString(7, orderover);
        }

        String checkover = entity.getCheckover();
        if (checkover != null) {
            stmt.bindString(8, checkover);
        }

        String checking = entity.getChecking();
        if (checking != null) {
            stmt.bindString(9, checking);
        }

        java.util.Date date = entity.getDate();
        if (date != null) {
            // A Date whose getTime is 60000 is written as 60000 and later rebuilt as new
            // Date(60000).
            stmt.bindLong(10, date.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Offset marks where this table's columns start in the cursor row; a NULL _id gives a null
        // key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public HuodongInfo readEntity(Cursor cursor, int offset) {
        // Values are handed to the constructor by position, so this list, the constructor
        // parameters and the columns must share one order.
        HuodongInfo entity = new HuodongInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // shopid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // huodongid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // title
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // expiretime
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // defaulthuodong
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // orderover
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // checkover
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // checking
            cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)) // date
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, HuodongInfo entity, int offset) {
        // Overwrites all ten fields of an existing object, turning NULL columns into null fields.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setShopid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setHuodongid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setExpiretime(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDefaulthuodong(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setOrderover(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCheckover(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setChecking(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setDate(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(HuodongInfo entity, long rowId) {
        // Puts SQLite's row id into the object so that later updates and deletes by key find this
        // row.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(HuodongInfo entity) {
        // Both a null entity and one that has not been inserted give null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // True lets the base class set fields on existing objects, as the in-place readEntity
        // does.
        return true;
    }

}
