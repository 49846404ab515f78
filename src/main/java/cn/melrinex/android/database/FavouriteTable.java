/*
 * Defines the favourites table and the static helpers that create, drop, fill, trim and read it.
 * Products are matched by googleId, and each product's image is stored as a JPEG blob. favourite
 * inserts a row and then trims the table to 100 rows; getInfo reads a row back by column position,
 * which depends on the column order in createTable.
 */
package cn.melrinex.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.provider.BaseColumns;

import cn.melrinex.android.util.ProductQueryHelper.ProductInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FavouriteTable {
	public static final String TABLE_NAME = "favourites";
	public static final String _ID = "_id";
	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String CONDITION = "condition";
	public static final String LINK = "link";
	public static final String IMAGE_URL = "imageUrl";
	public static final String INVENTORIESCHANNEL = "inventoriesChannel";
	public static final String INVENTORIESPRICE = "inventoriesPrice";
	public static final String INVENTORIESCURRENCY = "inventoriesCurrency";
	public static final String GOOGLEID = "googleId";
	public static final String AUTHOR = "author";
	public static final String TIME = "time";
	public static final String IMAGE = "image";
	public static final String GTIN = "gtin";
	
	/**
	 * Columns for list display; the full row, including description and link, is read through
	 * getInfo.
	 */
	public final static String[] PROJECTION = {BaseColumns._ID, FavouriteTable.TITLE, FavouriteTable.CONDITION, FavouriteTable.INVENTORIESPRICE, FavouriteTable.INVENTORIESCURRENCY, FavouriteTable.AUTHOR, FavouriteTable.IMAGE};
	
	public static void createTable(SQLiteDatabase db) {
		String sql = new StringBuilder().append("CREATE TABLE ")
			.append(TABLE_NAME)
			.append("(")
			.append(_ID + " INTEGER PRIMARY KEY,")
			.append(TITLE + " TEXT,")
			.append(DESCRIPTION + " TEXT,")
			.append(CONDITION + " TEXT,")
			.append(LINK + " TEXT,")
			.append(IMAGE_URL + " TEXT, ")
			.append(INVENTORIESCHANNEL + " TEXT,")
			.append(INVENTORIESPRICE + " TEXT,")
			.append(INVENTORIESCURRENCY + " TEXT,")
			.append(GOOGLEID + " TEXT,")
			.append(AUTHOR + " TEXT,")
			.append(TIME + " TEXT,")
			.append(IMAGE + " BLOB,")
			.append(GTIN + " TEXT")
			.append(");")
			.toString();
		db.execSQL(sql);
	}
	
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}
	
	/**
	 * True when at least one row carries the product's googleId; favourite does not call this
	 * itself.
	 */
	public static boolean hasProduct(SQLiteDatabase db, ProductInfo product) {
		Cursor c = null;
		
		try {
			c = db.query(FavouriteTable.TABLE_NAME, new String[]{FavouriteTable._ID}, FavouriteTable.GOOGLEID + "=?", new String[] {String.valueOf(product.googleId)}, null, null, null);
			return (c.getCount() > 0);
		} finally {
			if (c != null)
				c.close();
		}
	}
	
	/**
	 * Stores the product and its image, then trims the table; bitmap must not be null, as it is
	 * compressed without a check.
	 */
	public static void favourite(SQLiteDatabase db, ProductInfo product, Bitmap bitmap) {
		ContentValues values = new ContentValues();
		values.put(FavouriteTable.TITLE, product.title);
		values.put(FavouriteTable.DESCRIPTION, product.description);
		values.put(FavouriteTable.CONDITION, product.condition);
		values.put(FavouriteTable.LINK, product.link);
		values.put(FavouriteTable.IMAGE_URL, product.image);
		values.put(FavouriteTable.INVENTORIESCHANNEL, product.inventoriesChannel);
		values.put(FavouriteTable.INVENTORIESCURRENCY, product.inventoriesCurrency);
		values.put(FavouriteTable.INVENTORIESPRICE, product.inventoriesPrice);
		values.put(FavouriteTable.GOOGLEID, product.googleId);
		values.put(FavouriteTable.AUTHOR, product.author);
		values.put(FavouriteTable.TIME, product.time);
		values.put(FavouriteTable.GTIN, product.gtin);
		
		// Encodes the bitmap as JPEG at quality 100 into memory; flush is declared to throw
		// IOException, hence the empty catch.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(CompressFormat.JPEG, 100, bos);
		try {
			bos.flush();
		} catch (IOException e) {
		}
		values.put(FavouriteTable.IMAGE, bos.toByteArray());
		
		db.insert(FavouriteTable.TABLE_NAME, null, values);
		
		Cursor c = null;
		
		try {
			// Trim: with no ORDER BY, the first getCount() - 100 rows the query returns are
			// deleted; for example 103 rows delete the first 3, and 100 or fewer delete none.
			c = db.query(FavouriteTable.TABLE_NAME, new String[]{FavouriteTable._ID}, null, null, null, null, null);
			int l = c.getCount() - 100;
			for (int i = 0; i < l; i++) {
				if (c.moveToNext()) {
					int id = c.getInt(0);
					db.delete(FavouriteTable.TABLE_NAME, FavouriteTable._ID + "=?", new String[] {String.valueOf(id)});
				}
			}
		} finally {
			if (c != null)
				c.close();
		}
	}
	
	/**
	 * Deletes every row with the product's googleId.
	 */
	public static void unFavourite(SQLiteDatabase db, ProductInfo product) {
		db.delete(FavouriteTable.TABLE_NAME, FavouriteTable.GOOGLEID + "=?", new String[]{String.valueOf(product.googleId)});
	}
	
	public static Cursor queryAll(SQLiteDatabase db) {
		// Highest _id first.
		return db.query(TABLE_NAME, FavouriteTable.PROJECTION, null, null, null, null, BaseColumns._ID + " DESC");
	}
	
	/**
	 * Loads the stored text fields for one row, without the image blob; an unknown id returns a
	 * ProductInfo with no fields set.
	 */
	public static ProductInfo getInfo(SQLiteDatabase db, long id) {
		ProductInfo product = new ProductInfo();
		Cursor c = null;
		
		try {
			c = db.query(FavouriteTable.TABLE_NAME, null, FavouriteTable._ID + "=?", new String[] {String.valueOf(id)}, null, null, null);
			if (!c.moveToFirst())
				return product;

			// Indexes 1 to 11 follow the column order in createTable, title through time; gtin,
			// the last column, is looked up by name.
			product.title = c.getString(1);
			product.description = c.getString(2);
			product.condition = c.getString(3);
			product.link = c.getString(4);
			product.image = c.getString(5);
			product.inventoriesChannel = c.getString(6);
			product.inventoriesPrice = c.getString(7);
			product.inventoriesCurrency = c.getString(8);
			product.googleId = c.getString(9);
			product.author = c.getString(10);
			product.time = c.getString(11);
			product.gtin = c.getString(c.getColumnIndex(FavouriteTable.GTIN));
		} finally {
			if (c != null)
				c.close();
		}
		
		return product;
	}
}
