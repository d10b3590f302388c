/*
 * Stores widget configurations in one SQLite table and rebuilds typed widget objects from its
 * rows. A nested SQLiteOpenHelper creates the widget table in flyscreen.db, together with the item
 * table and indexes defined by ItemDBAdapter, and rebuilds both when the schema version rises. The
 * constructor only creates the helper. The db field stays null until openRead or openWrite assigns
 * it, and every query method and close use that field, so one of the open calls has to come first.
 * All widget kinds share one wide table: common columns plus IM, GReader and weather columns, with
 * the type column choosing which subclass is built on read and which columns get real values on
 * write.
 */
package com.norrinor.FlyScreen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.norrinor.FlyScreen.protocol.GReaderWidget;
import com.norrinor.FlyScreen.protocol.IMWidget;
import com.norrinor.FlyScreen.protocol.RSSWidget;
import com.norrinor.FlyScreen.protocol.WeatherWidget;
import com.norrinor.FlyScreen.protocol.Widget;

import java.util.ArrayList;

public   class WidgetDBAdapter   {

    // inner class extends SQLiteOpenHelper
    static  class WidgetDBOpenHelper extends SQLiteOpenHelper
    {
        /**
         * Column order here does not matter to reads, because getAllWidgets finds each column by
         * name through getColumnIndex. The numberofitemstoshow column and the weather coordinate,
         * timezone and temperature columns are declared text even though the code writes and reads
         * them as integers. SQLite stores such numbers under text affinity, and Cursor.getInt
         * converts them back when read.
         */
        private static final String DATABASE_CREATE_WIDGET =
                "create table "
                        + DATABASE_TABLE_WIDGET
                        + " ("
                        + KEY_TYPE + " integer not null, "
                        + KEY_ORDER + " integer not null ,"
                        + KEY_ID + " integer not null, "
                        + KEY_FEEDID + " integer not null,"
                        + KEY_ERRORCODE + " integer ,"
                        + KEY_ERRORMESSAGE + " text ,"
                        + KEY_ADID + " integer ,"
                        + KEY_VERSION + " integer ,"
                        + KEY_WIDGETUPDATE + " integer ,"
                        + KEY_TITLE + " text ,"
                        + KEY_GRAPHICSURL + " text , "
                        + KEY_ICONURL + " text , "
                        + KEY_CATEGORY + " text , "
                        + KEY_ICON + " text ,"
                        + KEY_URL + " text ,"
                        + KEY_URLUSERNAME + " text ,"
                        + KEY_URLPASSWORD + " text ,"
                        + KEY_NUMBEROFITEMSTOSHOW + " text ,"
                        + KEY_GREADERUPDATEURLTEMPLATE + " text , "
                        + KEY_IMINPUTFIELDTEXT + " text, "
                        + KEY_IMBUTTONICONURL + " text , "
                        + KEY_IMSENDURLTEMPLATE + " text , "
                        + KEY_WEATHERLOCATION + " text , "
                        + KEY_WEATHERLATITUDE + " text , "
                        + KEY_WEATHERLONGITUDE + " text , "
                        + KEY_WEATHERTIMEZONE + " text , "
                        + KEY_WEATHERICON + " text , "
                        + KEY_WEATHERTEMP + " text , "
                        + KEY_WEATHERBRIEFDESCRIPTION + " text , "
                        + KEY_WEATHERLONGDESCRIPTION + " text "
                        + ");"
                ;

        public WidgetDBOpenHelper(Context context, String name,
                                  SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);

        }

        /**
         * Index on the order column, which getAllWidgets and deleteNonExistant use as their ORDER
         * BY key.
         */
        static final String INDEX3 = "CREATE  INDEX idx3 ON " + DATABASE_TABLE_WIDGET +
                " (" + KEY_ORDER + " ASC)";


        /**
         * SQLite matches column names without regard to case, so the lowercase feedid here indexes
         * the feedId column. The feed-id filters in existItem, updateItem and deleteNonExistant
         * use that column.
         */
        static final String INDEX4 = "CREATE  INDEX idx4 ON "
                + DATABASE_TABLE_WIDGET
                + " ("
                + "feedid ASC)";


        @Override
        public void onCreate(SQLiteDatabase db)
        {
            Log.d("Flyscreen" , DATABASE_CREATE_WIDGET);
            // The widget table is created first, then the item table from ItemDBAdapter, because
            // both live in the same database file and this helper is what creates them. Each index
            // statement has to run after the table it names.
            db.execSQL(DATABASE_CREATE_WIDGET);
            // The item table lives in the same database file
            db.execSQL(ItemDBAdapter.DATABASE_CREATE_ITEM);
            db.execSQL(ItemDBAdapter.INDEX1);
            db.execSQL(ItemDBAdapter.INDEX2);
            db.execSQL(INDEX3);
            db.execSQL(INDEX4);
            db.execSQL(ItemDBAdapter.INDEX5);
            db.execSQL(ItemDBAdapter.INDEX6);
        }

        /**
         * Runs when DATABASE_VERSION is higher than the version stored in the file. It drops both
         * tables, so every stored widget and item is lost, and then onCreate rebuilds the schema
         * and all six indexes.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Log the version upgrade.
            Log.w("TaskDBAdapter", "Upgrading from version " +
                    oldVersion + " to " +
                    newVersion + ", which will destroy all old data");

            // Drop the old tables and create new ones.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_WIDGET);
            // This literal has to name the same table that ItemDBAdapter.DATABASE_CREATE_ITEM
            // creates, or the drop will not clear it before onCreate runs.
            db.execSQL("DROP TABLE IF EXISTS item");
            // Create a new one.
            onCreate(db);
        }



    }

    // DB variables
    private final Context context;
    /**
     * Built once in the constructor. The database file is opened or created only on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private WidgetDBOpenHelper dbHelper;
    /**
     * Null until openRead or openWrite runs. Calling close or any query method before that throws
     * a NullPointerException.
     */
    private SQLiteDatabase db;

    //Constants
    public static final String DATABASE_NAME = "flyscreen.db";
    /**
     * Raising this number makes the helper run onUpgrade on existing installs, which wipes both
     * tables.
     */
    static final int DATABASE_VERSION = 11;
    private static final String DATABASE_TABLE_WIDGET = "widget";

    //Widget column names
    public static final String KEY_ID = "id";
    public static final String KEY_FEEDID = "feedId";
    public static final String KEY_TITLE = "title";
    public static final String KEY_ERRORCODE = "errorCode";
    public static final String KEY_ERRORMESSAGE = "errorMessage";
    public static final String KEY_ADID = "adId";
    public static final String KEY_VERSION = "version";
    public static final String KEY_WIDGETUPDATE = "widgetupdate";
    public static final String KEY_GRAPHICSURL = "graphicsurl";
    public static final String KEY_ICONURL = "iconurl";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_TYPE = "type";
    public static final String KEY_ICON = "icon";
    /**
     * Holds the position passed to insertItem and updateItem, and is read back as the sort key for
     * the widget list.
     */
    public static final String KEY_ORDER = "theorder";

    //IM column names

    public static final String KEY_IMINPUTFIELDTEXT = "iminputfieldtext";
    public static final String KEY_IMBUTTONICONURL = "imbuttoniconurl";
    public static final String KEY_IMSENDURLTEMPLATE = "imsendurltemplate";


    //Url column names
    public static final String KEY_URL = "url";
    public static final String KEY_URLUSERNAME = "username";
    public static final String KEY_URLPASSWORD = "password";
    public static final String KEY_NUMBEROFITEMSTOSHOW = "numberofitemstoshow";

    //Greader column names
    public static final String KEY_GREADERUPDATEURLTEMPLATE = "greaderupdateurltemplate";

    //Weather column names
    public static final String KEY_WEATHERLOCATION = "weatherlocation";
    public static final String KEY_WEATHERLATITUDE = "weatherlatitude";
    public static final String KEY_WEATHERLONGITUDE = "weatherlongitude";
    public static final String KEY_WEATHERTIMEZONE = "weathertimezone";
    public static final String KEY_WEATHERICON = "weatherIcon";
    public static final String KEY_WEATHERTEMP= "weatherTemp";
    public static final String KEY_WEATHERBRIEFDESCRIPTION = "weatherbriefDesc";
    public static final String KEY_WEATHERLONGDESCRIPTION = "weatherlongDesc";

    static String LOG_TAG = "Flyscreen";


    //Constructor
    public WidgetDBAdapter(Context _context)
    {
        context = _context;
        // A null cursor factory makes queries return the default cursor type.
        dbHelper = new WidgetDBOpenHelper(context, DATABASE_NAME,
                null, DATABASE_VERSION);
    }

    /**
     * Closes only the handle obtained by the last openRead or openWrite call.
     */
    public void close()
    {
        db.close();
    }

    /**
     * Throws SQLiteException when the database file cannot be opened or created.
     */
    public void openRead() throws SQLiteException
    {
        db = dbHelper.getReadableDatabase();
    }

    public void openWrite() throws SQLiteException
    {
        db = dbHelper.getWritableDatabase();
    }


    // Get all widgets
    public ArrayList<Widget> getAllWidgets()
    {

        ArrayList<Widget> result = new ArrayList<Widget>();


        // Distinct query over all columns, sorted by theorder ascending, so the returned list
        // follows the stored display order. An empty table gives an empty list.
        Cursor cursor =
                db.query(true,DATABASE_TABLE_WIDGET ,
                        null, null, null, null,
                        null, KEY_ORDER + " ASC ", null);

        if (cursor.moveToFirst()) {
            do {
                int type = cursor.getInt(cursor.getColumnIndex(KEY_TYPE));
                Widget widget ;

                // The stored type picks the subclass, and only that kind's extra columns are read
                // here. The shared columns are filled after the switch for every kind.
                switch (type){
                    case Widget.WIDGET_TYPE_IM :
                        widget = new IMWidget();
                        IMWidget imwidget = (IMWidget) widget;
                        imwidget.setInputFieldText(cursor.getString(cursor.getColumnIndex(KEY_IMINPUTFIELDTEXT)));
                        imwidget.setButtonIconUrl(cursor.getString(cursor.getColumnIndex(KEY_IMBUTTONICONURL)));
                        imwidget.setSendUrlTemplate(cursor.getString(cursor.getColumnIndex(KEY_IMSENDURLTEMPLATE)));
                        break;
                    case Widget.WIDGET_TYPE_WEATHER:
                        widget = new WeatherWidget();
                        WeatherWidget wwidget = (WeatherWidget) widget;
                        wwidget.setLocation(cursor.getString(cursor.getColumnIndex(KEY_WEATHERLOCATION)));
                        // Coordinates, timezone and temperature are read with getInt from text
                        // columns, so Cursor.getInt converts the stored text to an int.
                        wwidget.setLatitude(cursor.getInt(cursor.getColumnIndex(KEY_WEATHERLATITUDE)));
                        wwidget.setLongitude(cursor.getInt(cursor.getColumnIndex(KEY_WEATHERLONGITUDE)));
                        wwidget.setTimezone(cursor.getInt(cursor.getColumnIndex(KEY_WEATHERTIMEZONE)));
                        wwidget.setWeatherIcon(cursor.getString(cursor.getColumnIndex(KEY_WEATHERICON)));
                        wwidget.setWeatherTemp(cursor.getInt(cursor.getColumnIndex(KEY_WEATHERTEMP)));
                        wwidget.setBriefDesc(cursor.getString(cursor.getColumnIndex(KEY_WEATHERBRIEFDESCRIPTION)));
                        wwidget.setLongDesc(cursor.getString(cursor.getColumnIndex(KEY_WEATHERLONGDESCRIPTION)));
                        break;
                    case Widget.WIDGET_TYPE_GREADER:
                        widget = new GReaderWidget() ;
                        ((GReaderWidget) widget).setUpdateUrlTemplate(cursor.getString(cursor.getColumnIndex(KEY_GREADERUPDATEURLTEMPLATE)));
                        break;
                    case Widget.WIDGET_TYPE_RSS :
                        widget = new RSSWidget();
                        break;
                    default :
                        // A type outside the four known constants aborts the whole load, so the
                        // caller gets an exception instead of a partial list.
                        throw new RuntimeException("widget with wrong type") ;
                }

                widget.setType(type);
                widget.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
                widget.setFeedId(cursor.getInt(cursor.getColumnIndex(KEY_FEEDID)));
                widget.setErrorCode(cursor.getInt(cursor.getColumnIndex(KEY_ERRORCODE)));
                widget.setErrorMessage(cursor.getString(cursor.getColumnIndex(KEY_ERRORMESSAGE)));
                widget.setAdId(cursor.getInt(cursor.getColumnIndex(KEY_ADID)));
                widget.setVersion(cursor.getInt(cursor.getColumnIndex(KEY_VERSION)));
                int widgetUpdate = cursor.getInt(cursor.getColumnIndex(KEY_WIDGETUPDATE));
                // insertItem stores this flag as 1 or 0. Any stored value other than 1 reads as
                // false.
                widget.setWidgetUpdate((widgetUpdate==1)?true:false);
                widget.setTitle(cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
                widget.setGraphicsUrl(cursor.getString(cursor.getColumnIndex(KEY_GRAPHICSURL)));
                widget.setIconUrl(cursor.getString(cursor.getColumnIndex(KEY_ICONURL)));
                widget.setCategory(cursor.getString(cursor.getColumnIndex(KEY_CATEGORY)));
                widget.setIcon(cursor.getString(cursor.getColumnIndex(KEY_ICON)));
                widget.setUrl(cursor.getString(cursor.getColumnIndex(KEY_URL)));
                widget.setUrlUsername(cursor.getString(cursor.getColumnIndex(KEY_URLUSERNAME)));
                widget.setUrlPassword(cursor.getString(cursor.getColumnIndex(KEY_URLPASSWORD)));
                // Read with getInt from a text column, matching the value insertItem writes with
                // put.
                widget.setNumberOfItemsToShow(cursor.getInt(cursor.getColumnIndex(KEY_NUMBEROFITEMSTOSHOW)));

                
                result.add(widget);
            } while (cursor.moveToNext());
        }
        // Released only after every row has been turned into a widget.
        cursor.close();

        return result;

    }

    // Check whether a widget with the same feed id is stored
    public boolean existItem(Widget widget)
    {
        // The numeric feed id is concatenated into the filter, so a widget with feed id 42 gives
        // the clause feedId=42. The widget's other fields play no part in the match.
        Cursor cursor =
                db.query(true,DATABASE_TABLE_WIDGET ,
                        null, KEY_FEEDID + "=" + widget.getFeedId(), null, null,
                        null, null, null);

        boolean existed;

        // Any matching row means the widget exists. Both branches close the cursor before the
        // result is returned.
        if (cursor.moveToFirst()) {
            cursor.close();
            existed = true;
        }
        else
        {
            cursor.close();
            existed = false;
        }



        return existed;

    }


    // Insert a new Widget in the database
    public long insertItem(Widget widget,int theiOrder)
    {

        // Create a new row of values to insert.
        ContentValues newValues = new ContentValues();

        // Shared columns are written for every widget type. The method returns the new row id from
        // SQLiteDatabase.insert, or -1 if the insert fails.
        newValues.put(KEY_TYPE, widget.getType());
        newValues.put(KEY_ORDER, theiOrder);
        newValues.put(KEY_ID, widget.getId());
        newValues.put(KEY_FEEDID, widget.getFeedId());
        newValues.put(KEY_ERRORCODE, widget.getErrorCode());
        newValues.put(KEY_ERRORMESSAGE, widget.getErrorMessage());
        newValues.put(KEY_ADID, widget.getAdId());
        newValues.put(KEY_VERSION, widget.getVersion());
        // Stored as 1 or 0, matching the comparison with 1 in getAllWidgets.
        newValues.put(KEY_WIDGETUPDATE, widget.isWidgetUpdate()?1:0);
        newValues.put(KEY_TITLE, widget.getTitle());
        newValues.put(KEY_GRAPHICSURL, widget.getGraphicsUrl());
        newValues.put(KEY_ICONURL, widget.getIconUrl());
        newValues.put(KEY_CATEGORY, widget.getCategory());
        newValues.put(KEY_ICON, widget.getIcon());
        newValues.put(KEY_URL, widget.getUrl());
        newValues.put(KEY_URLUSERNAME, widget.getUrlUsername());
        newValues.put(KEY_URLPASSWORD, widget.getUrlPassword());
        newValues.put(KEY_NUMBEROFITEMSTOSHOW, widget.getNumberOfItemsToShow());

        // The type-specific blocks test getType rather than the object's class. A widget whose
        // type constant does not match its class will throw ClassCastException at the cast.
        if (widget.getType()== Widget.WIDGET_TYPE_GREADER)
        {
            newValues.put(KEY_GREADERUPDATEURLTEMPLATE, ((GReaderWidget) widget).getUpdateUrlTemplate());
        }
        else{

            // Columns that belong to other widget kinds get empty strings, so every row fills
            // every column.
            newValues.put(KEY_GREADERUPDATEURLTEMPLATE, "");
        }

        if (widget.getType()== Widget.WIDGET_TYPE_IM)
        {
            IMWidget imwidget = (IMWidget) widget;
            newValues.put(KEY_IMINPUTFIELDTEXT, imwidget.getInputFieldText());
            newValues.put(KEY_IMBUTTONICONURL, imwidget.getButtonIconUrl());
            newValues.put(KEY_IMSENDURLTEMPLATE, imwidget.getSendUrlTemplate());

        }
        else{

            newValues.put(KEY_IMINPUTFIELDTEXT, "");
            newValues.put(KEY_IMBUTTONICONURL, "");
            newValues.put(KEY_IMSENDURLTEMPLATE, "");

        }

        // Weather values go into text columns. getAllWidgets reads the numeric ones back with
        // getInt.
        if (widget.getType()== Widget.WIDGET_TYPE_WEATHER)
        {
            WeatherWidget wwidget = (WeatherWidget) widget;
            newValues.put(KEY_WEATHERLOCATION, wwidget.getLocation());
            newValues.put(KEY_WEATHERLATITUDE, wwidget.getLatitude());
            newValues.put(KEY_WEATHERLONGITUDE, wwidget.getLongitude());
            newValues.put(KEY_WEATHERTIMEZONE, wwidget.getTimezone());
            newValues.put(KEY_WEATHERICON, wwidget.getWeatherIcon());
            newValues.put(KEY_WEATHERTEMP, wwidget.getWeatherTemp());
            newValues.put(KEY_WEATHERBRIEFDESCRIPTION, wwidget.getBriefDesc());
            newValues.put(KEY_WEATHERLONGDESCRIPTION, wwidget.getLongDesc());

        }
        else{

            // Non-weather rows get empty strings here. getAllWidgets never reads these columns for
            // such rows, because its switch reads weather columns only for the weather type.
            newValues.put(KEY_WEATHERLOCATION, "");
            newValues.put(KEY_WEATHERLATITUDE, "");
            newValues.put(KEY_WEATHERLONGITUDE, "");
            newValues.put(KEY_WEATHERTIMEZONE, "");
            newValues.put(KEY_WEATHERICON, "");
            newValues.put(KEY_WEATHERTEMP, "");
            newValues.put(KEY_WEATHERBRIEFDESCRIPTION, "");
            newValues.put(KEY_WEATHERLONGDESCRIPTION, "");

        }


        // insert the row.
        return db.insert(DATABASE_TABLE_WIDGET, null, newValues);

    }

    //Update Widget in the database
    public void updateItem(Widget widget,int theiOrder) {

        long feedid = widget.getFeedId();

        // Every row with this feed id is deleted, then one fresh row is inserted. Several rows
        // sharing a feed id therefore collapse into one, and the stored order becomes theiOrder.
        String where = KEY_FEEDID +"=" + feedid;
        // Replace existing row for this feed
        db.delete(DATABASE_TABLE_WIDGET, where, null);
        // The insert's row id is not passed on, so callers cannot tell from this method whether
        // the new row was written.
        insertItem(widget,theiOrder);

    }

    public void deleteNonExistant(ArrayList<Widget> widgetsList , ItemDBAdapter itemdbadapter )
    {

        // Feed ids to drop are collected first and deleted only after the cursor is closed, so no
        // rows are removed while the cursor is still walking the table.
        ArrayList<Integer> toremove = new ArrayList<Integer>();

        // Reads every stored widget row. Each row's feed id is checked against the caller's list,
        // which holds the widgets that should remain.
        Cursor cursor =
                db.query(true,DATABASE_TABLE_WIDGET ,
                        null, null, null, null,
                        null, KEY_ORDER + " ASC ", null);


        if (cursor.moveToFirst()) {
            do {

                int feedid = cursor.getInt(cursor.getColumnIndex(KEY_FEEDID));
                boolean exist = false;

                // Linear search for each row. With n stored rows and m widgets in the list, this
                // makes up to n times m comparisons.
                for (Widget w : widgetsList)
                {
                    if (w.getFeedId() == feedid) {
                        exist = true;
                        break;
                    }
                }

                if (!exist)
                {
                    // If a feed id is stored on several rows, it is added once per row. The later
                    // deletes for that id then match nothing.
                    toremove.add(new Integer(feedid));
                }

            } while (cursor.moveToNext());
        }
        // Closed before the delete loop, which changes the same table.
        cursor.close();

        // Each missing feed id is removed from both tables, the widget row here and its items
        // through the adapter passed in.
        for (Integer i : toremove )
        {
            db.delete(DATABASE_TABLE_WIDGET, KEY_FEEDID +"=" + i.intValue() , null);
            // Items belonging to the removed feed are deleted through the given ItemDBAdapter,
            // keyed by the same feed id.
            itemdbadapter.deleteFeedidItems(i);
        }




    }



}
