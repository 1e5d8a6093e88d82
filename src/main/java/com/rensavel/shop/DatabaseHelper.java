package com.rensavel.shop;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The goods catalogue in plain SQLite: categories (shinn_shoptype) and goods (shinn_shopdec).
 * MainActivity applies the server's changes; the L1_* screens and AddProductActivity read and edit
 * them. The id is the server's, and the primary key, so replace() works as insert-or-update.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "shinn_shop.db";
	private static final int DB_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE shinn_shoptype (id INTEGER PRIMARY KEY, name TEXT, sort INTEGER)");
		// price stays TEXT so it reads back as the server wrote it; cate holds a shinn_shoptype
		// id (0 = not filed), compared with quoted numbers such as `cate` = '3'.
		db.execSQL("CREATE TABLE shinn_shopdec (id INTEGER PRIMARY KEY, name TEXT, price TEXT,"
				+ " url TEXT, dec TEXT, sort INTEGER, num INTEGER, cate INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}
}
