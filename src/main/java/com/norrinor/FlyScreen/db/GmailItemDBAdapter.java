/*
 * Stores a list of GmailItem records in one SQLite table and reads them back as a list. Callers
 * must call openRead or openWrite first, because db is only set there; close releases it.
 * insertItemsToDB empties the table and then writes one row per item, so the table only holds the
 * latest batch. OpenHelper creates the table, and on an upgrade from an older schema version it
 * drops and rebuilds it, which discards any stored items.
 */
package com.norrinor.FlyScreen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.norrinor.FlyScreen.GmailItem;

import java.util.ArrayList;

public class GmailItemDBAdapter {
	private final Context context;
	private OpenHelper dbHelper;
	private SQLiteDatabase db;


	static String LOG_TAG = "Flyscreen";
	private static final String DATABASE_NAME = "fsgmail.db";
	static final String DATABASE_TABLE_ITEM = "item";

	public GmailItemDBAdapter(Context _context) {
		this.context = _context;
		this.dbHelper = new OpenHelper(this.context);

	}

	/**
	 * Needs an earlier openRead or openWrite, since db is only assigned in those methods.
	 */
	public void close() {
		this.db.close();
	}

	public void openRead() throws SQLiteException {
		db = dbHelper.getReadableDatabase();
	}

	public void openWrite() throws SQLiteException {
		db = dbHelper.getWritableDatabase();
	}
	
	/**
	 * A null where clause deletes every row in the table.
	 */
	public void clearItems(){
		db.delete(DATABASE_TABLE_ITEM, null, null);
		

	}



	public ArrayList<GmailItem> getItemsForWidget(){

		ArrayList<GmailItem> itemsList = new ArrayList();

		// Null columns, selection and order select every column of every row, in whatever order
		// SQLite returns them.
		Cursor cursor = db.query(DATABASE_TABLE_ITEM, null, null, null, null, null, null);

		// moveToFirst is false on an empty table, so the method then returns an empty list.
		if (cursor.moveToFirst()){
			do{
				GmailItem item = new GmailItem();  

				item.setDate(cursor.getLong(cursor.getColumnIndex("date")));
				item.setSenderName(cursor.getString(cursor.getColumnIndex("sender_name")));
				item.setSenderEmail(cursor.getString(cursor.getColumnIndex("sender_email")));
				item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				item.setSummery(cursor.getString(cursor.getColumnIndex("summery")));

				itemsList.add(item);
			}while(cursor.moveToNext());
		}
		cursor.close();
		return itemsList;
	}


	public void insertItemsToDB(ArrayList<GmailItem> arr){
		// Needs a writable database, so openWrite must come before this call.
		clearItems();
		ContentValues newValues = new ContentValues();


		for(int i= 0; i<arr.size(); i++) {
			newValues = new ContentValues();     

			// id is the item's position in the list (0 to size-1); the table has no key or
			// uniqueness constraint.
			newValues.put("id", i);
			newValues.put("title", arr.get(i).getTitle());
			newValues.put("sender_name", arr.get(i).getSenderName());
			newValues.put("sender_email", arr.get(i).getSenderEmail());
			newValues.put("date", arr.get(i).getDate());
			newValues.put("summery", arr.get(i).getSummery());

			db.insert(DATABASE_TABLE_ITEM, null, newValues);
		}

	}

	private static class OpenHelper extends SQLiteOpenHelper {

		/**
		 * Raising this number makes existing databases run onUpgrade, which wipes the item table.
		 */
		private static final int DATABASE_VERSION = 12;


		static final String DATABASE_CREATE_ITEM = 
				"create table " + DATABASE_TABLE_ITEM + " (" 
						+ "id" + " integer, " 
						+ "title" + " text, " 
						+ "sender_name" + " text, " 
						+ "sender_email" + " text, " 
						+ "date" + " integer, " 
						+ "summery" + " text" 
						+ ");";


		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}



		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE_ITEM);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrading drops all old data
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_ITEM);
			onCreate(db);
		}
	}
}
