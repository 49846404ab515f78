/*
 * Records search keywords together with how they were entered, TYPE_INPUT or TYPE_SCAN, and the
 * local time. After each insert the table is trimmed to at most 100 rows by deleting from the
 * first rows a plain query returns.
 */
package cn.melrinex.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

public class SearchTable {
	public static final String TABLE_NAME = "search";
	public static final String _ID = "_id";
	public static final String KEYWORD = "keyword";
	public static final String TYPE = "type";
	public static final String TIME = "time";
	
	public static final int TYPE_INPUT = 1;
	public static final int TYPE_SCAN = 2;
	
	public static void createTable(SQLiteDatabase db) {
		String sql = new StringBuilder()
			.append("CREATE TABLE ")
			.append(TABLE_NAME)
			.append("(")
			.append(_ID + " INTEGER PRIMARY KEY,")
			.append(KEYWORD + " TEXT,")
			.append(TYPE + " INTEGER,")
			.append(TIME + " TEXT")
			.append(");")
			.toString();
		
		db.execSQL(sql);
	}
	
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}
	
	public static void insert(SQLiteDatabase db, String keyword, int type) {
		ContentValues values = new ContentValues();
		values.put(KEYWORD, keyword);
		values.put(TYPE, type);
		values.put(TIME, getCurrentTimeString());
		
		db.insert(TABLE_NAME, null, values);
		
		Cursor c = null;
		
		try {
			// Same trim as the favourites table: getCount() - 100 rows are deleted, none when the
			// count is 100 or less.
			c = db.query(TABLE_NAME, new String[]{_ID}, null, null, null, null, null);
			int l = c.getCount() - 100;
			for (int i = 0; i < l; i++) {
				if (c.moveToNext()) {
					int id = c.getInt(0);
					db.delete(TABLE_NAME, _ID + "=?", new String[] {String.valueOf(id)});
				}
			}
		} finally {
			if (c != null)
				c.close();
		}
	}
	
	/**
	 * Calendar months start at 0, hence the +1; fields are not zero-padded, so 9:07:03 prints as
	 * 9:7:3.
	 */
	private static String getCurrentTimeString() {
		Calendar cal = Calendar.getInstance();
		
		String time = String.format("%d-%d-%d %d:%d:%d",
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DAY_OF_MONTH),
				cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE),
				cal.get(Calendar.SECOND));
		
		return time;
	}
	
	public static Cursor queryAll(SQLiteDatabase db) {
		// All columns, newest _id first.
		return db.query(TABLE_NAME, null, null, null, null, null, _ID + " DESC");
	}
}
