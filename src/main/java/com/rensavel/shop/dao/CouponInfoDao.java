/*
 * Maps CouponInfo objects to and from the COUPON_INFO table for the greenDAO base class.
 * bindValues writes an object's eleven values into an insert or update statement. The two
 * readEntity methods build or refresh an object from a cursor row, and updateKeyAfterInsert writes
 * the new row id back. Nine columns are TEXT, while _id and DATE are INTEGER, with DATE holding
 * milliseconds. Column positions 0 to 10 appear in Properties, createTable, bindValues and both
 * readers, and must stay aligned in all of them.
 */
package com.rensavel.shop.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table COUPON_INFO.
 */
public class CouponInfoDao extends AbstractDao<CouponInfo, Long> {

    public static final String TABLENAME = "COUPON_INFO";

    /**
     * Properties of entity CouponInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property gives column position, Java type, property name, primary-key flag and
         * column name; queries built from these depend on the positions matching createTable.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Shopid = new Property(1, String.class, "shopid", false, "SHOPID");
        public final static Property Huodongid = new Property(2, String.class, "huodongid", false, "HUODONGID");
        public final static Property Couponid = new Property(3, String.class, "couponid", false, "COUPONID");
        public final static Property Orderid = new Property(4, String.class, "orderid", false, "ORDERID");
        public final static Property Quanid = new Property(5, String.class, "quanid", false, "QUANID");
        public final static Property Customname = new Property(6, String.class, "customname", false, "CUSTOMNAME");
        /**
         * Timestamp, Tdate and Ttime are plain strings, stored as TEXT and never converted, unlike
         * Date, which is converted to and from milliseconds.
         */
        public final static Property Timestamp = new Property(7, String.class, "timestamp", false, "TIMESTAMP");
        public final static Property Tdate = new Property(8, String.class, "tdate", false, "TDATE");
        public final static Property Ttime = new Property(9, String.class, "ttime", false, "TTIME");
        public final static Property Date = new Property(10, java.util.Date.class, "date", false, "DATE");
    }

    public CouponInfoDao(DaoConfig config) {
        super(config);
    }

    public CouponInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is false, a second call on the same database fails because the table
        // already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on _id lets an insert with a null id receive a fresh key from SQLite.
        db.execSQL("CREATE TABLE " + constraint + "'COUPON_INFO' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'SHOPID' TEXT," + // 1: shopid
                "'HUODONGID' TEXT," + // 2: huodongid
                "'COUPONID' TEXT," + // 3: couponid
                "'ORDERID' TEXT," + // 4: orderid
                "'QUANID' TEXT," + // 5: quanid
                "'CUSTOMNAME' TEXT," + // 6: customname
                "'TIMESTAMP' TEXT," + // 7: timestamp
                "'TDATE' TEXT," + // 8: tdate
                "'TTIME' TEXT," + // 9: ttime
                "'DATE' INTEGER);"); // 10: date
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'COUPON_INFO'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CouponInfo entity) {
        // The statement is reused across entities, so bindings are cleared first; any value
        // skipped below as null then reaches SQLite as NULL instead of the last entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Index 1 is column position 0: SQLite parameters are one-based, so each column binds
            // at its position plus one, up to date at 11.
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

        String couponid = entity.getCouponid();
        if (couponid != null) {
            stmt.bindString(4, couponid);
        }

        String orderid = entity.getOrderid();
        if (orderid != null) {
            stmt.bindString(5, orderid);
        }

        String quanid = entity.getQuanid();
        if (quanid != null) {
            stmt.bindString(6, quanid);
        }

        String customname = entity.getCustomname();
        if (customname != null) {
            stmt.bindString(7, customname);
        }

        String timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindString(8, timestamp);
        }

        String tdate = entity.getTdate();
        if (tdate != null) {
            stmt.bindString(9, tdate);
        }

        String ttime = entity.getTtime();
        if (ttime != null) {
            stmt.bindString(10, ttime);
        }

        java.util.Date date = entity.getDate();
        if (date != null) {
            // Stored as epoch milliseconds; a Date with getTime 1500 is written as 1500 and read
            // back as new Date(1500).
            stmt.bindLong(11, date.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null when _id is NULL; otherwise it returns the long at the offset, where this
        // table's columns start in the row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public CouponInfo readEntity(Cursor cursor, int offset) {
        // Arguments are passed by position, so their order must match the CouponInfo constructor's
        // parameter order as well as the column order.
        CouponInfo entity = new CouponInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // shopid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // huodongid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // couponid
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // orderid
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // quanid
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // customname
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // timestamp
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // tdate
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // ttime
            cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)) // date
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CouponInfo entity, int offset) {
        // Refreshes all eleven fields of an existing object; columns that are NULL set the field
        // to null rather than leaving its old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setShopid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setHuodongid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCouponid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setOrderid(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setQuanid(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCustomname(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setTimestamp(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTdate(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setTtime(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setDate(cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CouponInfo entity, long rowId) {
        // Writes the assigned row id into the object so that later updates and deletes by key
        // address the same row.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(CouponInfo entity) {
        // Gives null for a null entity and for an entity that has not been inserted yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // True marks objects as changeable after construction, which the in-place readEntity
        // relies on.
        return true;
    }

}
