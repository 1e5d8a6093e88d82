/*
 * Maps VipExtraInfo objects to rows of the VIP_EXTRA_INFO SQLite table for the greenDAO
 * AbstractDao base class, which drives statements and cursors and calls back into these
 * conversions. createTable and dropTable manage the schema. bindValues writes an entity's eight
 * fields into a statement, while readKey and the two readEntity overloads read them back from a
 * cursor row. Column positions come from the Properties ordinals: bind index is ordinal plus one
 * and cursor position is offset plus ordinal, and the CREATE TABLE list follows the same order.
 */
package com.rensavel.shop.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table VIP_EXTRA_INFO.
 */
public class VipExtraInfoDao extends AbstractDao<VipExtraInfo, Long> {

    /**
     * The table name used in queries; it must match the literal in createTable and dropTable.
     */
    public static final String TABLENAME = "VIP_EXTRA_INFO";

    /**
     * Properties of entity VipExtraInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The single primary-key property, at ordinal 0, which is the position readKey reads.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Shopid = new Property(1, String.class, "shopid", false, "SHOPID");
        public final static Property Vipid = new Property(2, String.class, "vipid", false, "VIPID");
        public final static Property Extrainfoid = new Property(3, String.class, "extrainfoid", false, "EXTRAINFOID");
        public final static Property Viptypeid = new Property(4, String.class, "viptypeid", false, "VIPTYPEID");
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
        public final static Property Content = new Property(6, String.class, "content", false, "CONTENT");
        /**
         * Maps to an INTEGER column storing epoch milliseconds rather than text.
         */
        public final static Property Date = new Property(7, java.util.Date.class, "date", false, "DATE");
    }

    public VipExtraInfoDao(DaoConfig config) {
        super(config);
    }

    public VipExtraInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS is included only when requested, so a plain call on an existing table
        // fails with an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // An INTEGER PRIMARY KEY AUTOINCREMENT column gets a new rowid from SQLite whenever a row
        // is inserted with a NULL _id.
        db.execSQL("CREATE TABLE " + constraint + "'VIP_EXTRA_INFO' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'SHOPID' TEXT," + // 1: shopid
                "'VIPID' TEXT," + // 2: vipid
                "'EXTRAINFOID' TEXT," + // 3: extrainfoid
                "'VIPTYPEID' TEXT," + // 4: viptypeid
                "'NAME' TEXT," + // 5: name
                "'CONTENT' TEXT," + // 6: content
                "'DATE' INTEGER);"); // 7: date
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'VIP_EXTRA_INFO'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, VipExtraInfo entity) {
        // Null fields below are skipped, not bound, so clearing first makes them NULL instead of
        // leaving values from a previous entity on the same statement.
        stmt.clearBindings();

        // A null id leaves slot 1 unbound, so SQLite chooses the key on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String shopid = entity.getShopid();
        if (shopid != null) {
            stmt.bindString(2, shopid);
        }

        String vipid = entity.getVipid();
        if (vipid != null) {
            stmt.bindString(3, vipid);
        }

        String extrainfoid = entity.getExtrainfoid();
        if (extrainfoid != null) {
            stmt.bindString(4, extrainfoid);
        }

        String viptypeid = entity.getViptypeid();
        if (viptypeid != null) {
            stmt.bindString(5, viptypeid);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(7, content);
        }

        // Bound as getTime() at index 8, one past ordinal 7; a Date 1500 ms past the epoch is
        // stored as 1500.
        java.util.Date date = entity.getDate();
        if (date != null) {
            stmt.bindLong(8, date.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reading at offset plus 0 lets the key come from any position in a joined cursor; NULL
        // gives a null Long.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public VipExtraInfo readEntity(Cursor cursor, int offset) {
        // Each column is null-checked because the raw getters do not yield null for SQL NULL. The
        // argument order must stay in step with the VipExtraInfo constructor.
        VipExtraInfo entity = new VipExtraInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // shopid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // vipid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // extrainfoid
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // viptypeid
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // name
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // content
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)) // date
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, VipExtraInfo entity, int offset) {
        // Overwrites an existing entity in place from the same offsets the constructing overload
        // reads.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setShopid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setVipid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setExtrainfoid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setViptypeid(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setContent(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        // Stored milliseconds become a Date again, so 1500 gives the instant 1.5 seconds past the
        // epoch; a NULL column gives a null Date.
        entity.setDate(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(VipExtraInfo entity, long rowId) {
        // The base class calls this after an insert; copying the rowid into the entity lets later
        // updates and deletes match the row by _id.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(VipExtraInfo entity) {
        // Yields null for a null entity and for one not yet inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // true permits the base class to refresh loaded instances through the setter-based
        // readEntity overload.
        return true;
    }

}
