/*
 * Maps AllVipsBill to the ALL_VIPS_BILL table for greenDAO's AbstractDao, which calls these
 * methods to write and read rows. Each column has one index kept the same in three places: the
 * Property ordinal, the bind position minus one in bindValues, and the cursor offset in
 * readEntity. For instance, money is ordinal 8, bind position 9 and offset + 8. Null fields are
 * stored as SQL NULL and read back as null, and the date travels as epoch milliseconds. After an
 * insert, updateKeyAfterInsert copies the new row id into the entity.
 */
package com.rensavel.shop.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table ALL_VIPS_BILL.
 */
public class AllVipsBillDao extends AbstractDao<AllVipsBill, Long> {

    public static final String TABLENAME = "ALL_VIPS_BILL";

    /**
     * Properties of entity AllVipsBill.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The key column is named "_id", the name Android's cursor adapters look for.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Shopid = new Property(1, String.class, "shopid", false, "SHOPID");
        public final static Property Kahao = new Property(2, String.class, "kahao", false, "KAHAO");
        public final static Property Billid = new Property(3, String.class, "billid", false, "BILLID");
        public final static Property Orderid = new Property(4, String.class, "orderid", false, "ORDERID");
        public final static Property Realname = new Property(5, String.class, "realname", false, "REALNAME");
        public final static Property Avatar = new Property(6, String.class, "avatar", false, "AVATAR");
        public final static Property Tradetype = new Property(7, String.class, "tradetype", false, "TRADETYPE");
        public final static Property Money = new Property(8, String.class, "money", false, "MONEY");
        public final static Property Tdate = new Property(9, String.class, "tdate", false, "TDATE");
        public final static Property Ttime = new Property(10, String.class, "ttime", false, "TTIME");
        public final static Property Isdatevisible = new Property(11, String.class, "isdatevisible", false, "ISDATEVISIBLE");
        public final static Property Date = new Property(12, java.util.Date.class, "date", false, "DATE");
    }

    public AllVipsBillDao(DaoConfig config) {
        super(config);
    }

    public AllVipsBillDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left alone and the CREATE does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT means the ids of deleted rows are never handed out again. As an INTEGER
        // PRIMARY KEY, _id is the row id itself.
        db.execSQL("CREATE TABLE " + constraint + "'ALL_VIPS_BILL' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'SHOPID' TEXT," + // 1: shopid
                "'KAHAO' TEXT," + // 2: kahao
                "'BILLID' TEXT," + // 3: billid
                "'ORDERID' TEXT," + // 4: orderid
                "'REALNAME' TEXT," + // 5: realname
                "'AVATAR' TEXT," + // 6: avatar
                "'TRADETYPE' TEXT," + // 7: tradetype
                "'MONEY' TEXT," + // 8: money
                "'TDATE' TEXT," + // 9: tdate
                "'TTIME' TEXT," + // 10: ttime
                "'ISDATEVISIBLE' TEXT," + // 11: isdatevisible
                "'DATE' INTEGER);"); // 12: date
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ALL_VIPS_BILL'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, AllVipsBill entity) {
        // A compiled statement keeps its bindings between runs, so the old ones are cleared first.
        // Any field left unbound below is then NULL and never the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id stays unbound, so SQLite assigns the next row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String shopid = entity.getShopid();
        if (shopid != null) {
            stmt.bindString(2, shopid);
        }

        String kahao = entity.getKahao();
        if (kahao != null) {
            stmt.bindString(3, kahao);
        }

        String billid = entity.getBillid();
        if (billid != null) {
            stmt.bindString(4, billid);
        }

        String orderid = entity.getOrderid();
        if (orderid != null) {
            stmt.bindString(5, orderid);
        }

        String realname = entity.getRealname();
        if (realname != null) {
            stmt.bindString(6, realname);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(7, avatar);
        }

        String tradetype = entity.getTradetype();
        if (tradetype != null) {
            stmt.bindString(8, tradetype);
        }

        String money = entity.getMoney();
        if (money != null) {
            stmt.bindString(9, money);
        }

        String tdate = entity.getTdate();
        if (tdate != null) {
            stmt.bindString(10, tdate);
        }

        String ttime = entity.getTtime();
        if (ttime != null) {
            stmt.bindString(11, ttime);
        }

        String isdatevisible = entity.getIsdatevisible();
        if (isdatevisible != null) {
            stmt.bindString(12, isdatevisible);
        }

        java.util.Date date = entity.getDate();
        if (date != null) {
            // getTime gives milliseconds since the epoch, so new Date(0) is stored as 0.
            stmt.bindLong(13, date.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's first column sits in the cursor, so the entity can be read
        // from the middle of a wider row. A NULL _id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public AllVipsBill readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, because getLong would turn a NULL into 0. For
        // example, a NULL DATE must come back as null and not as new Date(0).
        AllVipsBill entity = new AllVipsBill( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // shopid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // kahao
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // billid
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // orderid
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // realname
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // avatar
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // tradetype
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // money
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // tdate
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // ttime
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // isdatevisible
            cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)) // date
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AllVipsBill entity, int offset) {
        // Refills an existing entity in place, key included, using the same offsets as the
        // constructor path above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setShopid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setKahao(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setBillid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setOrderid(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRealname(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setAvatar(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setTradetype(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMoney(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setTdate(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setTtime(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setIsdatevisible(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setDate(cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(AllVipsBill entity, long rowId) {
        // The row id from the insert becomes the id, because _id is SQLite's row id. It is also
        // the key returned.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(AllVipsBill entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true makes the base class write the new key back through updateKeyAfterInsert
        // after each insert.
        return true;
    }

}
