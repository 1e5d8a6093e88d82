/*
 * Maps VipBill objects to rows of the VIP_BILL SQLite table through greenDAO's AbstractDao.
 * createTable and dropTable manage the schema; bindValues writes an entity into a statement,
 * readEntity and readKey read it back from a cursor, and updateKeyAfterInsert copies the new row
 * id into the object. The Properties ordinals, the CREATE TABLE column order, the bind indexes
 * (ordinal plus one) and the cursor positions (offset plus ordinal) must stay in step, or values
 * land in the wrong column.
 */
package com.rensavel.shop.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * DAO for table VIP_BILL.
*/ 
public class VipBillDao extends AbstractDao<VipBill, Long> {

    public static final String TABLENAME = "VIP_BILL";

    /**
     * Properties of entity VipBill.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, field name, primary-key flag and column name; only Id
         * is the key, stored in the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Shopid = new Property(1, String.class, "shopid", false, "SHOPID");
        public final static Property Kahao = new Property(2, String.class, "kahao", false, "KAHAO");
        public final static Property Billid = new Property(3, String.class, "billid", false, "BILLID");
        public final static Property Orderid = new Property(4, String.class, "orderid", false, "ORDERID");
        public final static Property Tradetype = new Property(5, String.class, "tradetype", false, "TRADETYPE");
        public final static Property Money = new Property(6, String.class, "money", false, "MONEY");
        public final static Property Tdate = new Property(7, String.class, "tdate", false, "TDATE");
        public final static Property Ttime = new Property(8, String.class, "ttime", false, "TTIME");
        /**
         * Date is stored as INTEGER milliseconds; inside this class the name Date is a Property,
         * which is why the type is written as java.util.Date.
         */
        public final static Property Date = new Property(9, java.util.Date.class, "date", false, "DATE");
    }


    public VipBillDao(DaoConfig config) {
        super(config);
    }
    
    public VipBillDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement starts CREATE TABLE IF NOT EXISTS 'VIP_BILL', so
        // calling it on an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // KAHAO is the only NOT NULL column, and _id as INTEGER PRIMARY KEY AUTOINCREMENT gets a
        // value from SQLite when the insert leaves it NULL.
        db.execSQL("CREATE TABLE " + constraint + "'VIP_BILL' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'SHOPID' TEXT," + // 1: shopid
                "'KAHAO' TEXT NOT NULL ," + // 2: kahao
                "'BILLID' TEXT," + // 3: billid
                "'ORDERID' TEXT," + // 4: orderid
                "'TRADETYPE' TEXT," + // 5: tradetype
                "'MONEY' TEXT," + // 6: money
                "'TDATE' TEXT," + // 7: tdate
                "'TTIME' TEXT," + // 8: ttime
                "'DATE' INTEGER);"); // 9: date
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false the statement is DROP TABLE 'VIP_BILL', which SQLite rejects when
        // the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'VIP_BILL'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, VipBill entity) {
        // Statements are reused between entities; clearing first means a null field is written as
        // NULL rather than keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves index 1 as NULL, so an insert gets a fresh row id from SQLite.
            stmt.bindLong(1, id);
        }
 
        String shopid = entity.getShopid();
        if (shopid != null) {
            stmt.bindString(2, shopid);
        }
        // No null check: kahao must be non-null here, matching the NOT NULL column, since
        // Android's bindString rejects null with IllegalArgumentException.
        stmt.bindString(3, entity.getKahao());
 
        String billid = entity.getBillid();
        if (billid != null) {
            stmt.bindString(4, billid);
        }
 
        String orderid = entity.getOrderid();
        if (orderid != null) {
            stmt.bindString(5, orderid);
        }
 
        String tradetype = entity.getTradetype();
        if (tradetype != null) {
            stmt.bindString(6, tradetype);
        }
 
        String money = entity.getMoney();
        if (money != null) {
            stmt.bindString(7, money);
        }
 
        String tdate = entity.getTdate();
        if (tdate != null) {
            stmt.bindString(8, tdate);
        }
 
        String ttime = entity.getTtime();
        if (ttime != null) {
            stmt.bindString(9, ttime);
        }
 
        java.util.Date date = entity.getDate();
        if (date != null) {
            // Stored as epoch milliseconds, e.g. a Date 1500 ms after the epoch is written as
            // 1500.
            stmt.bindLong(10, date.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row; the key is the first of
        // them, null when _id is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public VipBill readEntity(Cursor cursor, int offset) {
        // Reads columns offset+0 to offset+9 in constructor order; each nullable column is checked
        // with isNull, kahao is read directly, and date is rebuilt from milliseconds, so with
        // offset 0 and 1500 in column 9 the Date is 1500 ms after the epoch.
        VipBill entity = new VipBill( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // shopid
            cursor.getString(offset + 2), // kahao
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // billid
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // orderid
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // tradetype
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // money
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // tdate
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // ttime
            cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)) // date
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, VipBill entity, int offset) {
        // Same positions as the constructor version, but fills an existing object in place; fields
        // whose columns are NULL are set to null, not left as they were.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setShopid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setKahao(cursor.getString(offset + 2));
        entity.setBillid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setOrderid(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTradetype(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMoney(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setTdate(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTtime(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setDate(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(VipBill entity, long rowId) {
        // Writes the new row id back, so an entity inserted with a null id ends up with getId()
        // equal to the row SQLite chose, e.g. 5.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(VipBill entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // true lets the base class run updates for this entity by key.
        return true;
    }
    
}
