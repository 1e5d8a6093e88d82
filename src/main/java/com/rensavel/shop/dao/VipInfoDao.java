/*
 * Maps VipInfo entities to rows of the VIP_INFO SQLite table for greenDAO's AbstractDao, which
 * drives every read and write and calls the overrides here. The column order is fixed by the
 * Properties ordinals. It must match the CREATE TABLE statement, the 1-based bind indices in
 * bindValues (ordinal + 1) and the cursor offsets in both readEntity methods, so changing one
 * means changing all four. Every field except the long key is stored as nullable TEXT, and the
 * date travels as epoch milliseconds in an INTEGER column.
 */
package com.rensavel.shop.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table VIP_INFO.
 */
public class VipInfoDao extends AbstractDao<VipInfo, Long> {

    /**
     * Must equal the quoted table name written into createTable and dropTable.
     */
    public static final String TABLENAME = "VIP_INFO";

    /**
     * Properties of entity VipInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag marks the key column; SQL refers to it as _id, not
         * as the Java name id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Shopid = new Property(1, String.class, "shopid", false, "SHOPID");
        public final static Property Vipid = new Property(2, String.class, "vipid", false, "VIPID");
        public final static Property Kahao = new Property(3, String.class, "kahao", false, "KAHAO");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property Nickname = new Property(5, String.class, "nickname", false, "NICKNAME");
        public final static Property Avatar = new Property(6, String.class, "avatar", false, "AVATAR");
        public final static Property Sex = new Property(7, String.class, "sex", false, "SEX");
        public final static Property AllXiaoFei = new Property(8, String.class, "allXiaoFei", false, "ALL_XIAO_FEI");
        public final static Property Usertype = new Property(9, String.class, "usertype", false, "USERTYPE");
        public final static Property Dengji = new Property(10, String.class, "dengji", false, "DENGJI");
        public final static Property Addtime = new Property(11, String.class, "addtime", false, "ADDTIME");
        /**
         * The only non-String property besides Id; it is kept as a long, so a Date 1000 ms after
         * the epoch is stored as 1000.
         */
        public final static Property Date = new Property(12, java.util.Date.class, "date", false, "DATE");
    }

    public VipInfoDao(DaoConfig config) {
        super(config);
    }

    public VipInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS 'VIP_INFO' (...),
        // so it can run against a database that already has the table; with false, execSQL throws
        // if the table exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite hand out ever-growing _id values that are not reused after a
        // delete; the trailing comments give each column's Properties ordinal.
        db.execSQL("CREATE TABLE " + constraint + "'VIP_INFO' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'SHOPID' TEXT," + // 1: shopid
                "'VIPID' TEXT," + // 2: vipid
                "'KAHAO' TEXT," + // 3: kahao
                "'NAME' TEXT," + // 4: name
                "'NICKNAME' TEXT," + // 5: nickname
                "'AVATAR' TEXT," + // 6: avatar
                "'SEX' TEXT," + // 7: sex
                "'ALL_XIAO_FEI' TEXT," + // 8: allXiaoFei
                "'USERTYPE' TEXT," + // 9: usertype
                "'DENGJI' TEXT," + // 10: dengji
                "'ADDTIME' TEXT," + // 11: addtime
                "'DATE' INTEGER);"); // 12: date
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL throw an
        // SQLException.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'VIP_INFO'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, VipInfo entity) {
        // The statement is reused between entities, and a null field skips its bind below;
        // clearing first makes that parameter SQL NULL instead of the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL, so SQLite picks a new _id on insert.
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

        String kahao = entity.getKahao();
        if (kahao != null) {
            stmt.bindString(4, kahao);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }

        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(6, nickname);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(7, avatar);
        }

        String sex = entity.getSex();
        if (sex != null) {
            stmt.bindString(8, sex);
        }

        String allXiaoFei = entity.getAllXiaoFei();
        if (allXiaoFei != null) {
            stmt.bindString(9, allXiaoFei);
        }

        String usertype = entity.getUsertype();
        if (usertype != null) {
            stmt.bindString(10, usertype);
        }

        String dengji = entity.getDengji();
        if (dengji != null) {
            stmt.bindString(11, dengji);
        }

        String addtime = entity.getAddtime();
        if (addtime != null) {
            stmt.bindString(12, addtime);
        }

        java.util.Date date = entity.getDate();
        if (date != null) {
            // Stored as milliseconds since the epoch; readEntity turns the number back into a
            // Date.
            stmt.bindLong(13, date.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits at offset + 0; offset lets the row start partway through a cursor that has
        // other columns before it.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public VipInfo readEntity(Cursor cursor, int offset) {
        // Each isNull check keeps a NULL column as a null field; without it getLong would give 0,
        // and a NULL DATE would become new Date(0) instead of null.
        VipInfo entity = new VipInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // shopid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // vipid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // kahao
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // nickname
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // avatar
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // sex
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // allXiaoFei
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // usertype
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // dengji
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // addtime
            cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)) // date
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, VipInfo entity, int offset) {
        // Refills an existing object in the same column order instead of allocating one,
        // overwriting all thirteen fields, with null where the column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setShopid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setVipid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setKahao(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setNickname(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setAvatar(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSex(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setAllXiaoFei(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setUsertype(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setDengji(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setAddtime(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setDate(cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(VipInfo entity, long rowId) {
        // rowId is the rowid SQLite assigned on insert; because _id is INTEGER PRIMARY KEY, the
        // rowid is the key itself, so the entity learns its id here.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(VipInfo entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // AbstractDao checks this before writing the new key back into the entity after an insert;
        // true lets updateKeyAfterInsert run.
        return true;
    }

}
