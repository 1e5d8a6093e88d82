/*
 * Maps VipType entities to the five-column VIP_TYPE table for greenDAO's AbstractDao, which calls
 * these overrides on each insert, update and load. The Properties ordinals fix the column order,
 * and createTable, the bind indices in bindValues (ordinal + 1) and the cursor offsets in
 * readEntity must all follow it. Strings are nullable TEXT columns, and the date is epoch
 * milliseconds in an INTEGER column.
 */
package com.rensavel.shop.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table VIP_TYPE.
 */
public class VipTypeDao extends AbstractDao<VipType, Long> {

    public static final String TABLENAME = "VIP_TYPE";

    /**
     * Properties of entity VipType.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 with the key flag set; the SQL column is _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Shopid = new Property(1, String.class, "shopid", false, "SHOPID");
        public final static Property Typeid = new Property(2, String.class, "typeid", false, "TYPEID");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Date = new Property(4, java.util.Date.class, "date", false, "DATE");
    }

    public VipTypeDao(DaoConfig config) {
        super(config);
    }

    public VipTypeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // true adds IF NOT EXISTS, so the call does nothing when VIP_TYPE already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'VIP_TYPE' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'SHOPID' TEXT," + // 1: shopid
                "'TYPEID' TEXT," + // 2: typeid
                "'NAME' TEXT," + // 3: name
                "'DATE' INTEGER);"); // 4: date
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // false makes execSQL throw if the table is not there.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'VIP_TYPE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, VipType entity) {
        // The statement is reused between entities, so clearing stops a null field from inheriting
        // the previous entity's bound value; unbound parameters are NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String shopid = entity.getShopid();
        if (shopid != null) {
            stmt.bindString(2, shopid);
        }

        String typeid = entity.getTypeid();
        if (typeid != null) {
            stmt.bindString(3, typeid);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }

        java.util.Date date = entity.getDate();
        if (date != null) {
            // Parameter 5 is the DATE column; a Date 5000 ms after the epoch is stored as 5000.
            stmt.bindLong(5, date.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public VipType readEntity(Cursor cursor, int offset) {
        // Reads columns offset + 0 to offset + 4. The isNull checks keep NULL columns null, where
        // getLong alone would give 0 and a NULL DATE would turn into new Date(0).
        VipType entity = new VipType( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // shopid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // typeid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)) // date
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, VipType entity, int offset) {
        // Overwrites every field of the given object, nulls included.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setShopid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTypeid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDate(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(VipType entity, long rowId) {
        // rowId is the _id SQLite assigned; it is written back so the entity can later be updated
        // or deleted by key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(VipType entity) {
        // A null entity gives a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
