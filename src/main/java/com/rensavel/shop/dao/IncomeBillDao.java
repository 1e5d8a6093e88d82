/*
 * Maps IncomeBill objects to rows of the INCOME_BILL SQLite table for the greenDAO AbstractDao
 * base class, which owns the statements, cursors and session and calls back into these methods.
 * createTable and dropTable manage the schema. bindValues writes an entity into a prepared
 * statement, and readKey and the two readEntity overloads read a cursor row back. Four places
 * share one column order, so a new column must take the same position in each: the Properties
 * ordinals, the CREATE TABLE list, the bind indexes (ordinal plus one) and the cursor positions
 * (offset plus ordinal).
 */
package com.rensavel.shop.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table INCOME_BILL.
 */
public class IncomeBillDao extends AbstractDao<IncomeBill, Long> {

    /**
     * The table name used in queries; it must match the literal in createTable and dropTable.
     */
    public static final String TABLENAME = "INCOME_BILL";

    /**
     * Properties of entity IncomeBill.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the only property flagged as primary key, and readKey reads the key from
         * this same position.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Shopid = new Property(1, String.class, "shopid", false, "SHOPID");
        public final static Property Kahao = new Property(2, String.class, "kahao", false, "KAHAO");
        public final static Property Billid = new Property(3, String.class, "billid", false, "BILLID");
        public final static Property Titledesc = new Property(4, String.class, "titledesc", false, "TITLEDESC");
        public final static Property Money = new Property(5, String.class, "money", false, "MONEY");
        public final static Property Tdate = new Property(6, String.class, "tdate", false, "TDATE");
        public final static Property Ttime = new Property(7, String.class, "ttime", false, "TTIME");
        public final static Property Timestamp = new Property(8, String.class, "timestamp", false, "TIMESTAMP");
        public final static Property Isdatevisible = new Property(9, String.class, "isdatevisible", false, "ISDATEVISIBLE");
        /**
         * Unlike the text columns, DATE is an INTEGER column holding milliseconds since the epoch.
         */
        public final static Property Date = new Property(10, java.util.Date.class, "date", false, "DATE");
    }

    public IncomeBillDao(DaoConfig config) {
        super(config);
    }

    public IncomeBillDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS, so running it
        // against an existing schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With INTEGER PRIMARY KEY AUTOINCREMENT, inserting NULL for _id makes SQLite assign a new
        // rowid that is not reused after deletes.
        db.execSQL("CREATE TABLE " + constraint + "'INCOME_BILL' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'SHOPID' TEXT," + // 1: shopid
                "'KAHAO' TEXT," + // 2: kahao
                "'BILLID' TEXT," + // 3: billid
                "'TITLEDESC' TEXT," + // 4: titledesc
                "'MONEY' TEXT," + // 5: money
                "'TDATE' TEXT," + // 6: tdate
                "'TTIME' TEXT," + // 7: ttime
                "'TIMESTAMP' TEXT," + // 8: timestamp
                "'ISDATEVISIBLE' TEXT," + // 9: isdatevisible
                "'DATE' INTEGER);"); // 10: date
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'INCOME_BILL'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, IncomeBill entity) {
        // Null fields below are skipped rather than bound, so earlier bindings are cleared first;
        // otherwise a skipped slot could keep a value bound for an earlier entity on the same
        // statement.
        stmt.clearBindings();

        // A null id stays unbound, so an insert sends NULL for _id, SQLite generates the key, and
        // updateKeyAfterInsert copies it back.
        Long id = entity.getId();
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

        String titledesc = entity.getTitledesc();
        if (titledesc != null) {
            stmt.bindString(5, titledesc);
        }

        String money = entity.getMoney();
        if (money != null) {
            stmt.bindString(6, money);
        }

        String tdate = entity.getTdate();
        if (tdate != null) {
            stmt.bindString(7, tdate);
        }

        String ttime = entity.getTtime();
        if (ttime != null) {
            stmt.bindString(8, ttime);
        }

        String timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindString(9, timestamp);
        }

        String isdatevisible = entity.getIsdatevisible();
        if (isdatevisible != null) {
            stmt.bindString(10, isdatevisible);
        }

        // The Date is bound as date.getTime(); a Date 1500 ms past the epoch becomes the long 1500
        // at index 11, one past its ordinal 10.
        java.util.Date date = entity.getDate();
        if (date != null) {
            stmt.bindLong(11, date.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the base class read this entity from a wider joined cursor. A NULL key
        // becomes a null Long rather than a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public IncomeBill readEntity(Cursor cursor, int offset) {
        // Each column is null-checked because getLong and getString do not give a null Long or
        // null String for an SQL NULL. The argument order must match the IncomeBill constructor.
        IncomeBill entity = new IncomeBill( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // shopid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // kahao
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // billid
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // titledesc
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // money
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // tdate
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // ttime
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // timestamp
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // isdatevisible
            cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)) // date
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, IncomeBill entity, int offset) {
        // Refreshes an existing entity in place from the same offsets the constructing overload
        // uses, so the two overloads must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setShopid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setKahao(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setBillid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTitledesc(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMoney(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTdate(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setTtime(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTimestamp(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setIsdatevisible(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        // A NULL DATE gives a null Date; otherwise the stored milliseconds are wrapped back, so
        // 1500 becomes the instant 1.5 seconds past the epoch.
        entity.setDate(cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(IncomeBill entity, long rowId) {
        // The base class calls this after an insert; it writes the rowid into the entity so later
        // updates and deletes find the row by _id.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(IncomeBill entity) {
        // Returns null both for a null entity and for one not yet inserted, whose id is still
        // null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class refresh an existing instance through the setter-based
        // readEntity overload.
        return true;
    }

}
