package com.evlevan.vts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Hashtable;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "gps";

	private static final String TABLE_NAME = "notification";

/**
 * Single shared instance so every caller uses the same helper.
 */
private static DatabaseHelper mdbh = null;
private static Context mContext;
	SQLiteDatabase sqdb = null;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static DatabaseHelper getInstance(Context context) {
		try {
			if (mdbh == null) {
				// Uses the application context so the shared helper does not hold on to an
				// Activity.
				mdbh = new DatabaseHelper(context.getApplicationContext());
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.d("DatabaseHelper - getInstance", "" + e.getMessage());
		}
		return mdbh;
	}
	/**
	 * Called when the database is created for the first time. This is where the
	 * creation of tables and the initial population of the tables should
	 * happen.
	 * 
	 * @param db
	 *            The database.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try{
			Log.d("DatabaseHelper", "onCreate");
			String CREATE_NOTIFICATION_TABLE = "CREATE TABLE " + TABLE_NAME + "("
						+ "notification_id" + " INTEGER PRIMARY KEY autoincrement, "
						+ "message" + " TEXT" + ")";
			db.execSQL(CREATE_NOTIFICATION_TABLE);
		}catch(Exception e){
			 e.printStackTrace();
		}

	}

	/**
	 * Called when the database needs to be upgraded. Drops the notification
	 * table and creates it again.
	 * 
	 * @param db
	 *            The database.
	 * @param oldVersion
	 *            The old database version.
	 * @param newVersion
	 *            The new database version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try{
			Log.d("DatabaseHelper", "onUpgrade");
			// An upgrade discards all stored notifications rather than migrating them.
			db.execSQL("drop table if exists " + TABLE_NAME);
		// Recreates the table in its current layout after the drop.
		onCreate(db);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void insertNotification(String msg) {

		try{
			Log.d("DatabaseHelper", "insertNotification");
			sqdb = this.getWritableDatabase();
			ContentValues cv=new ContentValues();
			cv.put("message", msg);
			sqdb.insert(TABLE_NAME, null, cv);
			// The database is opened and closed for each insert; a failure is only printed, and
			// the message is lost.
			sqdb.close();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public Hashtable<String,String> selectRecord(String sLimit) {
		Hashtable<String, String> htData=new Hashtable<String,String>();
		int i=0;
		try
		{
			sqdb=this.getReadableDatabase();
			// sLimit is "offset,count", as the query's limit takes it; newest notifications come first.
			Cursor cursor=sqdb.query(TABLE_NAME, null, null, null, null, null,"notification_id desc", sLimit);

			if(cursor != null){
				// On an empty result moveToFirst is false and no row is read; the cursor is
				// closed either way.
				if (cursor.moveToFirst()) {
					do {
						// Keys are row positions "0", "1", ... in newest-first order; column 1 is the
						// message.
						htData.put(i+"", cursor.getString(1)+"");
						i++;
					} while (cursor.moveToNext());
				}
				cursor.close();
				sqdb.close();
			}
		
		}catch (Exception e){
	
		e.printStackTrace();
		}
		return htData;
	}
	

	public void deleteRecord()
	{
		try {

			sqdb = this.getWritableDatabase();
			// Removes every notification; the autoincrement counter is kept, so new ids keep
			// rising.
			sqdb.execSQL("delete from"
					+ " " + TABLE_NAME);
			Log.d("delete value from table", "delete value from table");
			sqdb.close();
		} catch (Exception e) {
			Log.e("Error in deleteRecord", "" + e.getMessage());
			e.printStackTrace();
		}
	}	
}
