/*
 * Caches text content keyed by URL in a single SQLite table, with each row carrying its insert
 * time in Unix seconds. open must be called before any other method, because it assigns the
 * database field. Each successful writable open first purges rows older than two days. Lookups and
 * inserts normalize the URL the same way, so a URL stored by insertItem is found again by
 * getContent and hasContent.
 */
package com.norrinor.FlyScreen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Date;

public class FlyReaderDBAdapter 
{
	static String LOG_TAG="FlyReader";

    /**
     * Raising this number makes onUpgrade drop and recreate the table, discarding every cached
     * row.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME="FlyReader.db";
    private static final String DATABASE_TABLE="FlyReader";
    private static class FlyReaderDBOpenHelper extends SQLiteOpenHelper
    {
        public FlyReaderDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);
        }

        /**
         * The table has no key or uniqueness constraint, so inserting the same URL twice stores
         * two rows.
         */
        private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " ("
        		+ "url text not null, " 
                + "content text not null, " 
                + "date integer not null" 
                + ");";

        @Override
        public void onCreate(SQLiteDatabase _db) 
        {
            _db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase _db, int _oldVersion,int _newVersion)
        {
            Log.w("TaskDBAdapter","Upgrading from version " + _oldVersion + " to " + _newVersion + ", which will destroy all old data");
            _db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(_db);
        }
    }

    private SQLiteDatabase db;
    private final Context context;
    private FlyReaderDBOpenHelper dbHelper;
    
    public FlyReaderDBAdapter(Context _context)
    {
        this.context = _context;
        dbHelper = new FlyReaderDBOpenHelper(context, DATABASE_NAME,
                                                      null, DATABASE_VERSION);
    }

    public void close()
    {
        db.close();
    }

    // Open the database connection.
    public void open() throws SQLiteException
    {
        // If the writable open or the purge throws SQLiteException, the database is reopened
        // read-only and no purge runs.
        try
        {
            db = dbHelper.getWritableDatabase();
            deleteOld();
        } 
        catch (SQLiteException ex)
        {
            db = dbHelper.getReadableDatabase();
        }
    }
        
    // Removes entries older than two days (dates are stored in seconds).
    public void deleteOld()
    {
		// Two days in seconds (2 × 24 × 3600).
		long KEEP_TIME=172800;
		
		long ms=new Date().getTime();
		ms=ms/1000;
		// Cutoff in seconds. For a current time of 1,000,000,000 s the cutoff is 999,827,200, and
		// every row with an earlier date is deleted.
		ms=ms-KEEP_TIME;
        
        db.delete(DATABASE_TABLE, "date < ?", new String[] { "" + ms });
    }
    
    // The index (key) column name for use in where clauses.
    public static final String KEY_URL = "url";
    public static final String KEY_CONTENT="content";
    public static final String KEY_DATE="date";
    
    // Insert a new message into the database.
    // Returns the row ID of the inserted row, or -1 if an error occurred.
    public long insertItem(String url, String content) 
    {
    	// Apostrophes become spaces, so "it's" is stored as "it s". getContent and hasContent
    	// apply the same replacement, so URLs that differ only by an apostrophe versus a space map
    	// to the same rows.
    	String xurl=url.replace("'", " ");//escape ' character
    	
    	ContentValues newValues = new ContentValues();
    	long ms=new java.util.Date().getTime();
    	
    	newValues.put(KEY_URL, xurl);
    	newValues.put(KEY_CONTENT, content);
    	// Stored in seconds to match the units deleteOld compares against.
    	newValues.put(KEY_DATE, ms/1000);
    	
    	return db.insert(DATABASE_TABLE, null, newValues);
    }
                    
    public String getContent(String url) throws SQLException
    {
        Cursor cursor=null;
        
    	String xurl=url.replace("'", " ");//escape ' character

        // Distinct query on the content column. When several rows match the URL, only the first
        // row's content is returned.
        cursor = db.query(true, DATABASE_TABLE,new String[] { KEY_CONTENT },
                                KEY_URL + "='" + xurl+"'", null,
                                null, null, null, null);

        // Returns null when nothing matches, so callers must check the result before using the
        // text.
        if ((cursor.getCount() == 0) || !cursor.moveToFirst())
        {
            cursor.close();
            return null;
        }
        
        String txt =cursor.getString(0);

        cursor.close();
        return (txt);
    }
        
    public boolean hasContent(String url)
    {
        Cursor cursor=null;

    	// Any failure, including a query made before open, is reported as false rather than
    	// thrown.
    	try
    	{
	    	String xurl=url.replace("'", " ");//escape ' character
	    	
	        cursor = db.query(true, DATABASE_TABLE,new String[] { KEY_CONTENT },
	                                KEY_URL + "='" + xurl+"'", null,
	                                null, null, null, null);
	
	        if ((cursor.getCount() == 0) || !cursor.moveToFirst())
	        {
	            cursor.close();
	            return false;
	        }
	
	        cursor.close();
	        return true;
    	}
    	catch (Exception e) {
		}
    	return false;        
    }
}
