/*
 * Opens the app's SQLite file and creates its favourites and search tables. On any version change
 * both tables are dropped and rebuilt, so stored favourites and search history are discarded.
 */
package cn.melrinex.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DigMobiDatabase extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "melrinex.db";
	
	public DigMobiDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		FavouriteTable.createTable(db);
		SearchTable.createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		FavouriteTable.dropTable(db);
		SearchTable.dropTable(db);
		onCreate(db);
	}

}
