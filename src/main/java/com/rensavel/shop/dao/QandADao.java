/*
 * Maps QandA objects to rows of the QAND_A SQLite table for the greenDAO AbstractDao base class,
 * which prepares statements and walks cursors, then calls these methods to convert each entity or
 * row. createTable and dropTable manage the schema. bindValues fills an insert or update
 * statement, readKey pulls the primary key, and the two readEntity overloads either build a new
 * entity or overwrite an existing one. The Properties ordinals fix the column order that the
 * CREATE TABLE text, the one-based bind indexes and the offset-based cursor reads all follow.
 * Besides the long key, two columns are numeric: an Integer field and a date stored as epoch
 * milliseconds.
 */
package com.rensavel.shop.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table QAND_A.
 */
public class QandADao extends AbstractDao<QandA, Long> {

    /**
     * The table name used in queries; it must match the literal in createTable and dropTable.
     */
    public static final String TABLENAME = "QAND_A";

    /**
     * Properties of entity QandA.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The only property flagged as primary key; its ordinal 0 is where readKey looks.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Shopid = new Property(1, String.class, "shopid", false, "SHOPID");
        public final static Property Qaid = new Property(2, String.class, "qaid", false, "QAID");
        public final static Property Msgcontent = new Property(3, String.class, "msgcontent", false, "MSGCONTENT");
        public final static Property Realname = new Property(4, String.class, "realname", false, "REALNAME");
        public final static Property Msgtype = new Property(5, String.class, "msgtype", false, "MSGTYPE");
        public final static Property Isreply = new Property(6, String.class, "isreply", false, "ISREPLY");
        public final static Property Recontent = new Property(7, String.class, "recontent", false, "RECONTENT");
        public final static Property Avatar = new Property(8, String.class, "avatar", false, "AVATAR");
        public final static Property Datetime = new Property(9, String.class, "datetime", false, "DATETIME");
        /**
         * The one Integer-typed property; it maps to an INTEGER column, so comparisons in queries
         * are numeric rather than textual.
         */
        public final static Property Checkboxvisible = new Property(10, Integer.class, "checkboxvisible", false, "CHECKBOXVISIBLE");
        /**
         * Ordinal 11 maps to an INTEGER column of epoch milliseconds, not to a formatted date
         * string like the DATETIME text column.
         */
        public final static Property Date = new Property(11, java.util.Date.class, "date", false, "DATE");
    }

    public QandADao(DaoConfig config) {
        super(config);
    }

    public QandADao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS is added only when asked, so a plain call on an existing table raises an
        // SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on the INTEGER primary key makes SQLite hand out a fresh rowid whenever
        // _id is inserted as NULL.
        db.execSQL("CREATE TABLE " + constraint + "'QAND_A' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'SHOPID' TEXT," + // 1: shopid
                "'QAID' TEXT," + // 2: qaid
                "'MSGCONTENT' TEXT," + // 3: msgcontent
                "'REALNAME' TEXT," + // 4: realname
                "'MSGTYPE' TEXT," + // 5: msgtype
                "'ISREPLY' TEXT," + // 6: isreply
                "'RECONTENT' TEXT," + // 7: recontent
                "'AVATAR' TEXT," + // 8: avatar
                "'DATETIME' TEXT," + // 9: datetime
                "'CHECKBOXVISIBLE' INTEGER," + // 10: checkboxvisible
                "'DATE' INTEGER);"); // 11: date
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without IF EXISTS, dropping a missing table raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'QAND_A'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, QandA entity) {
        // Null fields are left unbound below, so this reset is what makes them NULL; without it
        // they could keep values bound for a previous entity on the same statement.
        stmt.clearBindings();

        // An entity without an id leaves slot 1 unbound, so SQLite generates the key on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String shopid = entity.getShopid();
        if (shopid != null) {
            stmt.bindString(2, shopid);
        }

        String qaid = entity.getQaid();
        if (qaid != null) {
            stmt.bindString(3, qaid);
        }

        String msgcontent = entity.getMsgcontent();
        if (msgcontent != null) {
            stmt.bindString(4, msgcontent);
        }

        String realname = entity.getRealname();
        if (realname != null) {
            stmt.bindString(5, realname);
        }

        String msgtype = entity.getMsgtype();
        if (msgtype != null) {
            stmt.bindString(6, msgtype);
        }

        String isreply = entity.getIsreply();
        if (isreply != null) {
            stmt.bindString(7, isreply);
        }

        String recontent = entity.getRecontent();
        if (recontent != null) {
            stmt.bindString(8, recontent);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(9, avatar);
        }

        String datetime = entity.getDatetime();
        if (datetime != null) {
            stmt.bindString(10, datetime);
        }

        // bindLong widens the Integer; a value of 1 at ordinal 10 is bound as 1L at index 11.
        Integer checkboxvisible = entity.getCheckboxvisible();
        if (checkboxvisible != null) {
            stmt.bindLong(11, checkboxvisible);
        }

        // The Date is stored as getTime() at index 12, one past its ordinal 11.
        java.util.Date date = entity.getDate();
        if (date != null) {
            stmt.bindLong(12, date.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key at the given offset so the entity can sit anywhere in a joined cursor; a
        // NULL gives a null Long, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public QandA readEntity(Cursor cursor, int offset) {
        // Every column is null-checked first, because the raw getters do not return null for an
        // SQL NULL. The arguments must follow the QandA constructor's parameter order exactly.
        QandA entity = new QandA( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // shopid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // qaid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // msgcontent
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // realname
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // msgtype
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // isreply
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // recontent
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // avatar
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // datetime
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // checkboxvisible
            cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)) // date
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, QandA entity, int offset) {
        // Overwrites an existing entity through its setters, reading the same offsets as the
        // constructing overload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setShopid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setQaid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMsgcontent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setRealname(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMsgtype(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setIsreply(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setRecontent(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setAvatar(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setDatetime(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        // getInt is autoboxed into the Integer field, and a NULL column keeps the field null
        // rather than 0.
        entity.setCheckboxvisible(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        // Stored milliseconds are turned back into a Date; a stored 1500 gives the instant 1.5
        // seconds past the epoch, and NULL gives a null Date.
        entity.setDate(cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(QandA entity, long rowId) {
        // The base class calls this after an insert with the new rowid; storing it lets later
        // updates and deletes target the row.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(QandA entity) {
        // A null entity and an entity that was never inserted both yield a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // true lets the base class refresh a loaded instance in place through the setter-based
        // readEntity.
        return true;
    }

}
