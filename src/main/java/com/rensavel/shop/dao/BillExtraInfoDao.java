/*
 * Maps BillExtraInfo objects to and from the BILL_EXTRA_INFO SQLite table for the greenDAO base
 * class, which drives every load and save through these overrides. bindValues turns an object into
 * statement parameters. readKey and the two readEntity methods turn a cursor row back into a key
 * or an object, and updateKeyAfterInsert stores the new row id. Column positions 0 to 7 are shared
 * by Properties, the CREATE TABLE text, the bind indices and the cursor reads, so all four must
 * change together.
 */
package com.rensavel.shop.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table BILL_EXTRA_INFO.
 */
public class BillExtraInfoDao extends AbstractDao<BillExtraInfo, Long> {

    public static final String TABLENAME = "BILL_EXTRA_INFO";

    /**
     * Properties of entity BillExtraInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument of each Property is its column position and the last is its column
         * name; both must match createTable, and Id is the only one flagged as primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Shopid = new Property(1, String.class, "shopid", false, "SHOPID");
        public final static Property Billid = new Property(2, String.class, "billid", false, "BILLID");
        public final static Property Extrainfoid = new Property(3, String.class, "extrainfoid", false, "EXTRAINFOID");
        public final static Property Billtypeid = new Property(4, String.class, "billtypeid", false, "BILLTYPEID");
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
        public final static Property Content = new Property(6, String.class, "content", false, "CONTENT");
        public final static Property Date = new Property(7, java.util.Date.class, "date", false, "DATE");
    }

    public BillExtraInfoDao(DaoConfig config) {
        super(config);
    }

    public BillExtraInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, running this on a database that already has the table throws
        // rather than leaving the table alone.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // A null id on insert lets AUTOINCREMENT choose the key; DATE is INTEGER because dates are
        // written as milliseconds.
        db.execSQL("CREATE TABLE " + constraint + "'BILL_EXTRA_INFO' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'SHOPID' TEXT," + // 1: shopid
                "'BILLID' TEXT," + // 2: billid
                "'EXTRAINFOID' TEXT," + // 3: extrainfoid
                "'BILLTYPEID' TEXT," + // 4: billtypeid
                "'NAME' TEXT," + // 5: name
                "'CONTENT' TEXT," + // 6: content
                "'DATE' INTEGER);"); // 7: date
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'BILL_EXTRA_INFO'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, BillExtraInfo entity) {
        // The statement is reused, so bindings are cleared first: any column skipped below for a
        // null value then goes in as SQL NULL rather than keeping the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind positions are one-based, so column position 0 binds at index 1 and each later
            // column binds at its position plus one, ending with date at 8.
            stmt.bindLong(1, id);
        }

        String shopid = entity.getShopid();
        if (shopid != null) {
            stmt.bindString(2, shopid);
        }

        String billid = entity.getBillid();
        if (billid != null) {
            stmt.bindString(3, billid);
        }

        String extrainfoid = entity.getExtrainfoid();
        if (extrainfoid != null) {
            stmt.bindString(4, extrainfoid);
        }

        String billtypeid = entity.getBilltypeid();
        if (billtypeid != null) {
            stmt.bindString(5, billtypeid);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(7, content);
        }

        java.util.Date date = entity.getDate();
        if (date != null) {
            stmt.bindLong(8, date.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset is where this table's columns begin in the cursor row, so with offset 3 the
        // id is read from column 3 and the date from column 10.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public BillExtraInfo readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first so that a SQL NULL becomes a Java null rather
        // than the 0 that getLong would return.
        BillExtraInfo entity = new BillExtraInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // shopid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // billid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // extrainfoid
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // billtypeid
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // name
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // content
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)) // date
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BillExtraInfo entity, int offset) {
        // Overwrites every field of an existing object in place; fields whose columns are NULL
        // become null instead of keeping their old values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setShopid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBillid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setExtrainfoid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setBilltypeid(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setContent(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDate(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(BillExtraInfo entity, long rowId) {
        // Copies the SQLite row id into the object so that later updates and deletes by key reach
        // the same row.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(BillExtraInfo entity) {
        // Returns null both for a null entity and for one that has not been inserted yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // True tells the base class that these objects can have fields set after construction,
        // which the in-place readEntity needs.
        return true;
    }

}
