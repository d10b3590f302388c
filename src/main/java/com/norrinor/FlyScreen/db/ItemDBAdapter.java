/*
 * Stores feed items of several widget kinds (RSS, reader, instant-message and weather) in one wide
 * SQLite table and rebuilds them as typed item objects. openRead or openWrite sets the shared db
 * field that every other method uses, and close releases it, so one of the open methods must run
 * before any query or write. insertOrUpdateItem first asks existItem whether a row with the same
 * permanent key is stored and whether its version matches, then skips, replaces or inserts the
 * row. getItemsForWidget reads one feed newest-first by theorder. The keepOnlyLastItems methods
 * trim each feed to its newest rows, with a three-pass rule for the Twitter widget.
 */
package com.norrinor.FlyScreen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.norrinor.FlyScreen.protocol.GReaderItem;
import com.norrinor.FlyScreen.protocol.IMItem;
import com.norrinor.FlyScreen.protocol.IMWidget;
import com.norrinor.FlyScreen.protocol.Item;
import com.norrinor.FlyScreen.protocol.RSSItem;
import com.norrinor.FlyScreen.protocol.WeatherItem;
import com.norrinor.FlyScreen.protocol.Widget;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Not thread-aware: a single db handle is kept per instance and swapped by each open call, so one
 * instance should be opened, used and closed in sequence.
 */
public class ItemDBAdapter {

	private static final String DATABASE_NAME = "flyscreen.db";
	
	//item row data
	static final String DATABASE_TABLE_ITEM = "item";
	/**
	 * Index definitions matching the lookups made here: idx1 fits the permanent-key lookup in
	 * existItem, and idx6 fits the per-feed, newest-first queries used by trimming and
	 * getItemsForWidget.
	 */
	static final String INDEX1="CREATE  INDEX idx1 ON item (itemPermanentKey ASC, itemVersion ASC)";
	static final String INDEX2="CREATE  INDEX idx2 ON item (feedid asc)";
	static final String INDEX5="CREATE INDEX idx5 ON item (theorder desc)";
	static final String INDEX6="CREATE INDEX idx6 ON item (feedid ,theorder desc)";
	
	public static final String KEY_FEEDID = "feedid";
	public static final String KEY_ORDER = "theorder";
	public static final String KEY_RSS_HEADLINE = "rssheadline";
	public static final String KEY_RSS_SUMMARY = "rsssummary";
	public static final String KEY_RSS_URL = "rssurl";
	public static final String KEY_RSS_READSTATUS = "rssreadstatus";
	/**
	 * Values written to the rssreadstatus column; insertOrUpdateItem always stores new RSS rows as
	 * unread, and updateReadStatus later overwrites the value with whatever the item carries.
	 */
	public static final String VALUE_RSS_READSTATUS_UNREAD = "unread";
	public static final String VALUE_RSS_READSTATUS_SHORTPREVIEW = "shortpreview";
	public static final String VALUE_RSS_READSTATUS_READ= "read";
	
	/**
	 * Permanent key and version identify an item across refreshes; only IM, RSS and reader rows
	 * fill them, and weather rows get empty strings.
	 */
	public static final String KEY_ITEMPERMANENTKEY = "itemPermanentKey";
	public static final String KEY_ITEMVERSION = "itemVersion";
	
	public static final String KEY_GREADER_TIMESTAMP= "greadertimestamp";
	public static final String KEY_GREADER_ID= "greaderid";
	public static final String KEY_GREADER_ORIGIN= "greaderorigin";
	public static final String KEY_GREADER_HEADLINE= "greaderheadline";
	public static final String KEY_GREADER_URLFULLARTICLE= "greaderurlFullArticle";
	public static final String KEY_GREADER_SUMMARY= "greadersummary";
	public static final String KEY_GREADER_STARRED = "greaderstarred";
	public static final String KEY_GREADER_READ = "greaderread";
	public static final String KEY_GREADER_LIKED = "greaderliked";
	public static final String KEY_GREADER_SHARED = "greadershared";
	
	public static final String KEY_IM_TIMESTAMP= "timestamp";
	public static final String KEY_IM_FROM= "imfrom";
	public static final String KEY_IM_MESSAGE= "message";
	public static final String KEY_IM_REPLYINPUTFIELD= "replyInputField";
	public static final String KEY_IM_REPLYICON= "replyIcon";
	public static final String KEY_IM_REPLYURLTEMPLATE= "replyUrlTemplate";
	public static final String KEY_IM_USERNAME= "username";
	public static final String KEY_IM_TYPE= "type";
	public static final String KEY_IM_LIKECOUNT= "likesCount";
	public static final String KEY_IM_USERLIKES= "userLikes";
	public static final String KEY_IM_PARENTKEY= "parentKey";
	public static final String KEY_IM_URL= "url";
	
	public static final String KEY_WEATHER_DAYTIME= "daytime";
	public static final String KEY_WEATHER_SUNRISE= "sunrise";
	public static final String KEY_WEATHER_SUNSET= "sunset";
	public static final String KEY_WEATHER_DAYWEATHERICON= "dayWeatherIcon";
	public static final String KEY_WEATHER_NIGHTWEATHERICON= "nightWeatherIcon";
	public static final String KEY_WEATHER_MAXTEMP= "maxTemp";
	public static final String KEY_WEATHER_MINTEMP= "minTemp";
	public static final String KEY_WEATHER_BRIEFDESCDAY= "briefDescDay";
	public static final String KEY_WEATHER_BRIEDFESCNIGHT= "briefDescNight";
	public static final String KEY_WEATHER_LONGDESCDAY= "longDescDay";
	public static final String KEY_WEATHER_LONGDESCNIGHT= "longDescNight";
	
	/**
	 * One table holds every item kind, so each row fills only the column group for its own kind
	 * and gets empty strings in the rest. No primary key is declared, so rows are told apart by
	 * feedid, theorder and itemPermanentKey. The itemVersion column is text, but existItem and
	 * getItemsForWidget read it back with getInt.
	 */
	static final String DATABASE_CREATE_ITEM =
			"create table item (feedid integer not null, theorder integer not null "
			+ ", rssheadline text"
			+ ", rsssummary text "
			+ " ,rssurl text "
			+ " ,rssreadstatus text"
			+ ", itemPermanentKey text "
			+ " ,itemVersion text "
			+ " ,greadertimestamp integer "
			+ " ,greaderid text "
			+ " ,greaderorigin text "
			+ " ,greaderheadline text "
			+ " , greaderurlFullArticle text "
			+ " , greadersummary text "
			+ " , greaderstarred integer"
			+ ",greaderread integer"
			+ ",greaderliked integer"
			+ ",greadershared integer" 
			+ ",timestamp integer"
			+ ",imfrom text"	
			+ " , message text" 
			+ ", url text" 
			+ " , replyInputField text" 
			+ " , replyIcon text" 
			+ " , replyUrlTemplate text" 
			+ " , username text" 
			+ " , type text"
			+ " , likesCount integer" 
			+ " , userLikes integer" 
			+ " , parentKey integer" 
			
			+ " , daytime text"
			+ " , sunrise text"
			+ " , sunset text"
			+ " , dayWeatherIcon text"
			+ " , nightWeatherIcon text"
			+ " , maxTemp text"
			+ " , minTemp text"
			+ " , briefDescDay text"
			+ " , briefDescNight text"
			+ " , longDescDay text"
			+ " , longDescNight text " 
			
			+ ");";
	
	private final Context context;
	static String LOG_TAG = "Flyscreen";

	/**
	 * The open helper type comes from WidgetDBAdapter and is given this adapter's database name
	 * and WidgetDBAdapter's version number, so both adapters agree on the schema version of the
	 * file.
	 */
	private WidgetDBAdapter.WidgetDBOpenHelper dbHelper;

	/**
	 * Null until openRead or openWrite runs; every query method dereferences it without a check.
	 */
	private SQLiteDatabase db;

	public ItemDBAdapter(Context _context) 
	{
		this.context = _context;		
		// Building the helper does not open the database file; the file is opened lazily by
		// getReadableDatabase or getWritableDatabase in the open methods.
		dbHelper = new WidgetDBAdapter.WidgetDBOpenHelper(context, DATABASE_NAME,
				null, WidgetDBAdapter.DATABASE_VERSION);
	}

	public void close() 
	{
		// Requires a prior openRead or openWrite, since db is only assigned there.
		db.close();	
	}

	public void openRead() throws SQLiteException 
	{
		db = dbHelper.getReadableDatabase();
	}

	public void openWrite() throws SQLiteException 
	{
		// Needed before any delete, insert or update; openRead suffices for getItemsForWidget,
		// existItem and getLastItemIndex.
		db = dbHelper.getWritableDatabase();
	}


	// ---get the highest item order---
	public int getLastItemIndex() 
	{		
		// Default used only if the query yields no row; an aggregate with no GROUP BY always
		// yields one row, so on an empty table the value comes from a NULL maximum rather than
		// from this default.
		int itemOrder = 1; 
		// The column list is an SQL expression rather than a column name, which lets query run MAX
		// over theorder for the whole table, across all feeds.
		String[] cols = new String[] {" Max("+KEY_ORDER+") "};
		Cursor c = db.query(DATABASE_TABLE_ITEM, cols, null, null, null, null, null);
		if (c.moveToFirst())
		{
			itemOrder = c.getInt(0);					
		}

		c.close();
		return itemOrder;
	}

	// delete items from feedid
	public void deleteFeedidItems(int feedid){

		// Removes every row of the feed regardless of kind or version; the feed id is concatenated
		// into the where clause as a number.
		db.delete(DATABASE_TABLE_ITEM, KEY_FEEDID+"="+feedid, null);
	}
	//delete all items from feedid where itemPermanentKEY not in last numberOfItems
	public void keepOnlyLastItems(int feedid, int numberOfItems){
		// A feed id of zero or below is skipped entirely. The subquery picks the permanent keys of
		// the feed's newest numberOfItems rows by theorder, and every other row of that feed is
		// deleted. Example: a feed with 45 rows, each with a distinct key, and numberOfItems 40
		// loses its 5 rows with the lowest theorder. A row whose key matches one of the kept keys
		// also survives.
		if(feedid>0){
		SQLiteStatement st = db.compileStatement("delete from "+DATABASE_TABLE_ITEM // delete from item
				+" where "+KEY_FEEDID+" = "+feedid  //where feedid= 
				+" and "+KEY_ITEMPERMANENTKEY+ //"and itemPermanentKEY"
				" not in ( select "+KEY_ITEMPERMANENTKEY // not in (select itemPermanentKey 
				+" from "+DATABASE_TABLE_ITEM // from item
				+" where "+KEY_FEEDID+" = "+feedid  // where feedid=
				+" order by "+KEY_ORDER+" desc " // order by theorder desc
				+ " limit "+numberOfItems+" ) "); // limit number) )	
		// compileStatement and execute run the delete immediately; the statement is closed right
		// after to free its native resources.
		st.execute();
		st.close();
		}
	}
	//keep only the last numberOfItems items of each group: direct messages not mentioning the user,
	//messages mentioning the user, direct messages
	public void keepOnlyLastItemsTwitter(int feedid, int numberOfItems, String username){
		// Three deletes run in turn on one feed, each keeping the newest numberOfItems rows of its
		// own message group. Messages that match none of the patterns are never trimmed here.
		if(feedid>0){
		
			// drop the first 8 characters of longer user names
			if(username.length()>=9)
			username=username.substring(8);
			
		// First pass: messages starting with "d " that do not contain the username. Both
		// placeholders, the one in the outer filter and the one in the subquery, must get the same
		// value so that both sides select the same group.
		SQLiteStatement st = db.compileStatement("delete from "+DATABASE_TABLE_ITEM // delete from item
				+" where "+KEY_FEEDID+" = "+feedid  //where feedid= 
				+" and "+KEY_IM_MESSAGE+" NOT LIKE '%' || ? || '%' and "+KEY_IM_MESSAGE+" LIKE 'd %'"+  //" and message NOT LIKE '%xxxx%' and message LIKE 'd %'"	
				" and "+KEY_ITEMPERMANENTKEY+ //"and itemPermanentKEY"
				" not in ( select "+KEY_ITEMPERMANENTKEY // not in (select itemPermanentKey 
				+" from "+DATABASE_TABLE_ITEM // from item
				+" where "+KEY_FEEDID+" = "+feedid  // where feedid=
				+" and "+KEY_IM_MESSAGE+" NOT LIKE '%' || ? || '%' and "+KEY_IM_MESSAGE+" LIKE 'd %'"
				+" order by "+KEY_ORDER+" desc " // order by theorder desc
				+ " limit "+numberOfItems+" ) "); // limit number) )
		// Binding the username as a parameter keeps any quote or percent sign in the name from
		// changing the SQL text; inside LIKE, though, a % or _ in the name still acts as a
		// wildcard.
		st.bindString(1, username);
		st.bindString(2, username);
		st.execute();
		st.close();
		 // Second pass: any message containing the username, whether or not it starts with "d ",
		 // keeps its own newest numberOfItems.
		 st = db.compileStatement("delete from "+DATABASE_TABLE_ITEM // delete from item
				+" where "+KEY_FEEDID+" = "+feedid  //where feedid= 
				+" and "+KEY_IM_MESSAGE+" LIKE '%' || ? || '%'"+  //" and message LIKE '%xxxx%'"	
				" and "+KEY_ITEMPERMANENTKEY+ //"and itemPermanentKEY"
				" not in ( select "+KEY_ITEMPERMANENTKEY // not in (select itemPermanentKey 
				+" from "+DATABASE_TABLE_ITEM // from item
				+" where "+KEY_FEEDID+" = "+feedid  // where feedid=
				+" and "+KEY_IM_MESSAGE+" LIKE '%' || ? || '%'"
				+" order by "+KEY_ORDER+" desc " // order by theorder desc
				+ " limit "+numberOfItems+" ) "); // limit number) )
		st.bindString(1, username);
		st.bindString(2, username);
		st.execute();
		st.close();
		
		
		
		 // Third pass: all messages starting with "d ". It runs after the first two passes have
		 // deleted rows, so it trims among the survivors, and a "d " message that mentions the
		 // user can be removed here even though the second pass kept it.
		 st = db.compileStatement("delete from "+DATABASE_TABLE_ITEM // delete from item
				+" where "+KEY_FEEDID+" = "+feedid  //where feedid= 
				+" and "+KEY_IM_MESSAGE+" LIKE 'd %'"+  //" and message LIKE 'd %'"	
				" and "+KEY_ITEMPERMANENTKEY+ //"and itemPermanentKEY"
				" not in ( select "+KEY_ITEMPERMANENTKEY // not in (select itemPermanentKey 
				+" from "+DATABASE_TABLE_ITEM // from item
				+" where "+KEY_FEEDID+" = "+feedid  // where feedid=
				+" and "+KEY_IM_MESSAGE+" LIKE 'd %'"
				+" order by "+KEY_ORDER+" desc " // order by theorder desc
				+ " limit "+numberOfItems+" ) "); // limit number) )
		// No placeholders here, so nothing is bound before execute.
		st.execute();
		st.close();
		}
		
		
	}
	//keep x items of
	//RSS, twitter, Fbook
	public void keepOnlyLastItems(ArrayList<Widget> widgetsList) {
		// Raw iterator, so each element is cast to Widget; a list holding anything else throws
		// ClassCastException. Reader and RSS feeds keep 40 rows and IM feeds keep 100. Weather
		// widgets and any other type match no case and are left untouched.
		for (Iterator iterator = widgetsList.iterator(); iterator.hasNext();) {
			String username = null;
			IMWidget imWidget;
			Widget widget = (Widget) iterator.next();
			switch (widget.getType()) {
			case Widget.WIDGET_TYPE_GREADER:
				keepOnlyLastItems(widget.getFeedId(), 40);
				break;
			case Widget.WIDGET_TYPE_IM:
				//special handling for Twitter
				if(Widget.WIDGET_ID_TWITTER==widget.getId()){
				imWidget = (IMWidget) widget;	
			
				// The username comes from the first in-memory item of the widget. If the widget
				// has no items, or that item has no username, the Twitter feed is not trimmed at
				// all on this call.
				if(imWidget.getAllItems().size()>0){
					IMItem firstItem = imWidget.getAllItems().get(0);
					username = firstItem.getUsername();
					
				}
				if(username!=null)
				keepOnlyLastItemsTwitter(widget.getFeedId(), 100, username); }
				else //normal handling
				keepOnlyLastItems(widget.getFeedId(), 100);
				break;
			case Widget.WIDGET_TYPE_RSS:
				keepOnlyLastItems(widget.getFeedId(), 40);
				break;
			
			
			}
		}
		
	}
	// returns the new row id, or 1 if the same version is already stored
	public long insertOrUpdateItem(Item item, int feedid, int type, int theorder) 
	{
		// The value 1 is what callers get when the same version is already stored. On insert it is
		// replaced by the new row id, or by -1 if insert fails.
		long k = 1;

		// check duplicity on version
		String[] existArray = existItem(item);	
		// First element is "0", "-1" or "1"; second is the permanent key as text, used below only
		// when an old row has to be deleted.
		String existValue = existArray[0];
		String itemPermanentKeyString= existArray[1];

		// 0 dont insert, same version
		// -1 means delete old insert
		// 1 insert


		if( "0".equals(existValue)) // dont insert same
			return k;


		// -1 also delete
		if( "-1".equals(existValue)) 
			// delete old row
			k = db.delete(DATABASE_TABLE_ITEM, KEY_ITEMPERMANENTKEY+"="+itemPermanentKeyString, null);

		ContentValues cv = new ContentValues();
		cv.put(KEY_FEEDID, feedid);
		cv.put(KEY_ORDER, theorder);
		// The type argument drives each cast below and must match the item's class; an RSS type
		// with a non-RSS item throws ClassCastException. Each of the four column groups is filled
		// either from the item or with empty strings.
		if(type==Widget.WIDGET_TYPE_RSS){
			RSSItem currentItem =(RSSItem)item;
			cv.put(KEY_RSS_HEADLINE, currentItem.getHeadline());
			cv.put(KEY_RSS_SUMMARY, currentItem.getSummary());
			cv.put(KEY_RSS_URL, currentItem.getUrl());
			cv.put(KEY_RSS_READSTATUS, ItemDBAdapter.VALUE_RSS_READSTATUS_UNREAD);
		}
		else {
			cv.put(KEY_RSS_HEADLINE, "");
			cv.put(KEY_RSS_SUMMARY, "");
			cv.put(KEY_RSS_URL, "");
			cv.put(KEY_RSS_READSTATUS, "");
		}

		if(type==Widget.WIDGET_TYPE_GREADER){
			GReaderItem currentReaderItem =(GReaderItem)item;
			cv.put(KEY_GREADER_TIMESTAMP, currentReaderItem.getTimestamp());
			cv.put(KEY_GREADER_ID, currentReaderItem.getId());
			cv.put(KEY_GREADER_ORIGIN, currentReaderItem.getOrigin());
			cv.put(KEY_GREADER_HEADLINE, currentReaderItem.getHeadline());
			cv.put(KEY_GREADER_SUMMARY, currentReaderItem.getSummary());
			cv.put(KEY_GREADER_URLFULLARTICLE, currentReaderItem.getUrlFullArticle());
			
			// Boolean values are stored by SQLite as 1 or 0, which is why getItemsForWidget tests
			// these columns with == 1.
			cv.put(KEY_GREADER_STARRED, currentReaderItem.isStarred());
			cv.put(KEY_GREADER_READ, currentReaderItem.isRead());
			cv.put(KEY_GREADER_LIKED, currentReaderItem.isLiked());
			cv.put(KEY_GREADER_SHARED, currentReaderItem.isShared());

		}
		else {
			cv.put(KEY_GREADER_TIMESTAMP, "");
			cv.put(KEY_GREADER_ID, "");
			cv.put(KEY_GREADER_ORIGIN, "");
			cv.put(KEY_GREADER_HEADLINE, "");
			cv.put(KEY_GREADER_SUMMARY, "");
			cv.put(KEY_GREADER_URLFULLARTICLE, "");
			
			cv.put(KEY_GREADER_STARRED, "");
			cv.put(KEY_GREADER_READ, "");
			cv.put(KEY_GREADER_LIKED, "");
			cv.put(KEY_GREADER_SHARED, "");
		}
		// The IM empty-string branch writes every IM column except url, so non-IM rows leave url
		// unset and it stays NULL.
		if(type==Widget.WIDGET_TYPE_IM){
			IMItem currentImItem =(IMItem)item;
			cv.put(KEY_IM_TIMESTAMP, currentImItem.getTimestamp());
			cv.put(KEY_IM_FROM, currentImItem.getFrom());
			cv.put(KEY_IM_MESSAGE, currentImItem.getMessage());
			cv.put(KEY_IM_REPLYINPUTFIELD, currentImItem.getReplyInputField());
			cv.put(KEY_IM_REPLYICON, currentImItem.getReplyIcon());
			cv.put(KEY_IM_REPLYURLTEMPLATE, currentImItem.getReplyUrlTemplate());
			cv.put(KEY_IM_USERNAME, currentImItem.getUsername());
			cv.put(KEY_IM_TYPE, currentImItem.getType());
			cv.put(KEY_IM_LIKECOUNT, currentImItem.getLikesCount());
			cv.put(KEY_IM_USERLIKES, currentImItem.isUserLikes());
			cv.put(KEY_IM_PARENTKEY, currentImItem.getParentKey());			
			cv.put(KEY_IM_URL, currentImItem.getUrl());

		}
		else {
			cv.put(KEY_IM_TIMESTAMP, "");
			cv.put(KEY_IM_FROM, "");
			cv.put(KEY_IM_MESSAGE, "");
			cv.put(KEY_IM_REPLYINPUTFIELD, "");
			cv.put(KEY_IM_REPLYICON, "");
			cv.put(KEY_IM_REPLYURLTEMPLATE, "");
			cv.put(KEY_IM_USERNAME, "");
			cv.put(KEY_IM_TYPE, "");
			cv.put(KEY_IM_LIKECOUNT, "");
			cv.put(KEY_IM_USERLIKES, "");
			cv.put(KEY_IM_PARENTKEY, "");
		}
		// Weather rows always reach this point, because existItem answers "1" for every
		// WeatherItem, so each call adds a new weather row and never replaces an old one.
		if(type==Widget.WIDGET_TYPE_WEATHER){
			WeatherItem currentWeatherItem=(WeatherItem)item;

			cv.put(KEY_WEATHER_DAYTIME, currentWeatherItem.getDaytime());
			cv.put(KEY_WEATHER_SUNRISE, currentWeatherItem.getSunrise());
			cv.put(KEY_WEATHER_SUNSET, currentWeatherItem.getSunset());
			cv.put(KEY_WEATHER_DAYWEATHERICON, currentWeatherItem.getDayWeatherIcon());
			cv.put(KEY_WEATHER_NIGHTWEATHERICON, currentWeatherItem.getNightWeatherIcon());
			cv.put(KEY_WEATHER_MAXTEMP, currentWeatherItem.getMaxTemp());
			cv.put(KEY_WEATHER_MINTEMP, currentWeatherItem.getMinTemp());
			cv.put(KEY_WEATHER_BRIEFDESCDAY, currentWeatherItem.getBriefDescDay());
			cv.put(KEY_WEATHER_BRIEDFESCNIGHT, currentWeatherItem.getBriefDescNight());
			cv.put(KEY_WEATHER_LONGDESCDAY, currentWeatherItem.getLongDescDay());
			cv.put(KEY_WEATHER_LONGDESCNIGHT, currentWeatherItem.getLongDescNight());	
			
		}
		else {
			cv.put(KEY_WEATHER_DAYTIME, "");
			cv.put(KEY_WEATHER_SUNRISE, "");
			cv.put(KEY_WEATHER_SUNSET, "");
			cv.put(KEY_WEATHER_DAYWEATHERICON, "");
			cv.put(KEY_WEATHER_NIGHTWEATHERICON, "");
			cv.put(KEY_WEATHER_MAXTEMP, "");
			cv.put(KEY_WEATHER_MINTEMP, "");
			cv.put(KEY_WEATHER_BRIEFDESCDAY, "");
			cv.put(KEY_WEATHER_BRIEDFESCNIGHT, "");
			cv.put(KEY_WEATHER_LONGDESCDAY, "");
			cv.put(KEY_WEATHER_LONGDESCNIGHT, "");	
		}
		
		// Only IM, RSS and reader items carry a permanent key and version; other kinds store empty
		// strings, which existItem never matches for them because weather is answered before any
		// lookup.
		if(type==Widget.WIDGET_TYPE_IM || type==Widget.WIDGET_TYPE_RSS || type==Widget.WIDGET_TYPE_GREADER){
			if(type==Widget.WIDGET_TYPE_IM){

				IMItem currentImItem =(IMItem)item;	
				// 현재 item key를 패스하는 로직 
				cv.put(KEY_ITEMPERMANENTKEY, currentImItem.getItemPermanentKey());
				cv.put(KEY_ITEMVERSION, currentImItem.getItemVersion());
			}
			else if(type==Widget.WIDGET_TYPE_RSS){
				RSSItem currentRssItem =(RSSItem)item;	
				cv.put(KEY_ITEMPERMANENTKEY, currentRssItem.getItemPermanentKey());
				cv.put(KEY_ITEMVERSION, currentRssItem.getItemVersion());
			}
			else if(type==Widget.WIDGET_TYPE_GREADER){

				GReaderItem currentReaderItem =(GReaderItem)item;	
				cv.put(KEY_ITEMPERMANENTKEY, currentReaderItem.getItemPermanentKey());
				cv.put(KEY_ITEMVERSION, currentReaderItem.getItemVersion());
			}
		}
		else {

			cv.put(KEY_ITEMPERMANENTKEY, "");
			cv.put(KEY_ITEMVERSION, "");
		}		
		// Returns the new row id, or -1 if SQLite rejects the row.
		k = db.insert(DATABASE_TABLE_ITEM, null, cv);

		return k;
	}

	//extract all Items from given Widget
	public ArrayList getItemsForWidget(int feedId, int widgetType){

		// Reads every column of the feed's rows, newest first by theorder. distinct drops rows
		// identical in every column. The widgetType argument, not the stored data, decides which
		// item class is built, so the caller must pass the type the feed was written with.
		ArrayList<Item> result = new ArrayList<Item>();
		Item temp = null;
		Cursor c = db.query(true, DATABASE_TABLE_ITEM, null, 
				KEY_FEEDID+"="+feedId, null,
				null, null, KEY_ORDER+" desc ", null);

		if (c.moveToFirst()){
			do{
				int columnIndex;

				switch(widgetType){

				// RSS rows rebuild key, version, headline, summary, url and read status; other
				// stored columns are ignored.
				case Widget.WIDGET_TYPE_RSS:
					RSSItem currentRSSItem = new RSSItem();
					temp = currentRSSItem;
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_ITEMPERMANENTKEY);
					currentRSSItem.setItemPermanentKey(c.getInt(columnIndex));
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_ITEMVERSION);
					currentRSSItem.setItemVersion(c.getInt(columnIndex));
					
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_RSS_HEADLINE);
					currentRSSItem.setHeadline(c.getString(columnIndex));

					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_RSS_SUMMARY);
					currentRSSItem.setSummary(c.getString(columnIndex));

					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_RSS_URL);
					currentRSSItem.setUrl(c.getString(columnIndex));


					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_RSS_READSTATUS);
					currentRSSItem.setReadstatus(c.getString(columnIndex));




					break;
				// Reader rows do not restore the timestamp column, so rebuilt items keep whatever
				// default GReaderItem sets.
				case Widget.WIDGET_TYPE_GREADER:
					GReaderItem currentGReaderItem = new GReaderItem();
					temp = currentGReaderItem;

					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_GREADER_HEADLINE);
					currentGReaderItem.setHeadline(c.getString(columnIndex));
					
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_GREADER_ID);
					currentGReaderItem.setId(c.getString(columnIndex));
				
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_ITEMPERMANENTKEY);
					currentGReaderItem.setItemPermanentKey(c.getInt(columnIndex));
					
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_ITEMVERSION);
					currentGReaderItem.setItemVersion(c.getInt(columnIndex));

					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_GREADER_LIKED);
					// Boolean flags are read back as true only when the stored integer is exactly
					// 1.
					currentGReaderItem.setLiked((c.getInt(columnIndex)==1));


					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_GREADER_ORIGIN);
					currentGReaderItem.setOrigin(c.getString(columnIndex));


					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_GREADER_READ);
					currentGReaderItem.setRead((c.getInt(columnIndex)==1));

					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_GREADER_SHARED);
					currentGReaderItem.setShared((c.getInt(columnIndex)==1));

					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_GREADER_STARRED);
					currentGReaderItem.setStarred((c.getInt(columnIndex)==1));

					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_GREADER_SUMMARY);
					currentGReaderItem.setSummary(c.getString(columnIndex));

					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_GREADER_URLFULLARTICLE);
					currentGReaderItem.setUrlFullArticle(c.getString(columnIndex));

					break;
				// IM rows rebuild every stored IM field; timestamp is read with getInt, so values
				// beyond the int range would be cut.
				case Widget.WIDGET_TYPE_IM:
					IMItem currentImItem = new IMItem();
					temp = currentImItem;
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_IM_FROM);
					currentImItem.setFrom(c.getString(columnIndex));
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_ITEMPERMANENTKEY);
					currentImItem.setItemPermanentKey(c.getInt(columnIndex));
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_ITEMVERSION);
					currentImItem.setItemVersion(c.getInt(columnIndex));
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_IM_LIKECOUNT);
					currentImItem.setLikesCount(c.getInt(columnIndex));
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_IM_MESSAGE);
					currentImItem.setMessage(c.getString(columnIndex));
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_IM_PARENTKEY);
					currentImItem.setParentKey(c.getInt(columnIndex));
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_IM_REPLYICON);
					currentImItem.setReplyIcon(c.getString(columnIndex));
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_IM_REPLYINPUTFIELD);
					currentImItem.setReplyInputField(c.getString(columnIndex));
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_IM_REPLYURLTEMPLATE);
					currentImItem.setReplyUrlTemplate(c.getString(columnIndex));
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_IM_TIMESTAMP);
					currentImItem.setTimestamp(c.getInt(columnIndex));
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_IM_TYPE);
					currentImItem.setType(c.getString(columnIndex));
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_IM_URL);
					currentImItem.setUrl(c.getString(columnIndex));
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_IM_USERLIKES);
					currentImItem.setUserLikes((c.getInt(columnIndex)==1));
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_IM_USERNAME);
					currentImItem.setUsername(c.getString(columnIndex));




					break;
				// Weather columns are declared text but daytime, temperatures, sunrise and sunset
				// are read with getInt, which converts numeric text and yields 0 for text that
				// SQLite cannot read as a number.
				case Widget.WIDGET_TYPE_WEATHER:
					WeatherItem currentWeatherItem = new WeatherItem();
					temp = currentWeatherItem;
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_WEATHER_BRIEFDESCDAY);
					currentWeatherItem.setBriefDescDay(c.getString(columnIndex));
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_WEATHER_BRIEDFESCNIGHT);
					currentWeatherItem.setBriefDescNight(c.getString(columnIndex));
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_WEATHER_DAYTIME);
					currentWeatherItem.setDaytime(c.getInt(columnIndex));
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_WEATHER_DAYWEATHERICON);
					currentWeatherItem.setDayWeatherIcon(c.getString(columnIndex));
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_WEATHER_LONGDESCDAY);
					currentWeatherItem.setLongDescDay(c.getString(columnIndex));
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_WEATHER_LONGDESCNIGHT);
					currentWeatherItem.setLongDescNight(c.getString(columnIndex));
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_WEATHER_MAXTEMP);
					currentWeatherItem.setMaxTemp(c.getInt(columnIndex));
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_WEATHER_MINTEMP);
					currentWeatherItem.setMinTemp(c.getInt(columnIndex));
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_WEATHER_NIGHTWEATHERICON);
					currentWeatherItem.setNightWeatherIcon(c.getString(columnIndex));
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_WEATHER_SUNRISE);
					currentWeatherItem.setSunrise(c.getInt(columnIndex));
					columnIndex = c.getColumnIndex(ItemDBAdapter.KEY_WEATHER_SUNSET);
					currentWeatherItem.setSunset(c.getInt(columnIndex));


					break;
				}

				// The item built in this pass is appended, so list order follows the query's
				// newest-first ordering.
				result.add(temp);
			}
			while(c.moveToNext());
		}
		c.close();
		return result;       
	}


	//returns 0 if the same version exists, 1 to insert, -1 to delete and insert; second value is the permanent key
	public String[] existItem(Item item){
		// Defaults of -1 stay in place for an item that is none of the three keyed kinds; the
		// lookup then searches for key -1.
		int itemPermanentKey = -1;
		int itemVersion = -1;

		if(item instanceof WeatherItem)	{
			// Weather items skip the lookup; the "0" key is never used, since insertOrUpdateItem
			// deletes only on "-1".
			return new String[]{"1","0"};// weather items are always inserted
		}		


		if(item instanceof RSSItem){
			RSSItem currentItem = (RSSItem) item;
			itemPermanentKey = currentItem.getItemPermanentKey();
			itemVersion = currentItem.getItemVersion();
		}	else if(item instanceof GReaderItem){
			GReaderItem currentItem = (GReaderItem) item;
			itemPermanentKey = currentItem.getItemPermanentKey();
			itemVersion = currentItem.getItemVersion();
		}	
		else if(item instanceof IMItem){
			IMItem currentItem = (IMItem) item;
			itemPermanentKey = currentItem.getItemPermanentKey();
			itemVersion = currentItem.getItemVersion();
		}

		// Looks up the stored version of the first row with this key, with the limit set to 1. The
		// key is concatenated as a number, so the where clause compares the text column to an
		// integer literal.
		Cursor c = db.query(true, DATABASE_TABLE_ITEM, new String[] {ItemDBAdapter.KEY_ITEMVERSION}, 
				KEY_ITEMPERMANENTKEY+"="+itemPermanentKey, null,
				null, null, null,"1");

		int dbItemVersion;
		if (c.moveToFirst()){
			dbItemVersion =  c.getInt(0);

			c.close();
			// Example: stored version 3 and incoming version 3 give "0", so the caller skips the
			// insert; incoming version 4 gives "-1", so the old row is replaced.
			return new String[] {dbItemVersion==itemVersion ? "0" : "-1", itemPermanentKey+""}; 

		}
		else {
			c.close();
			// No stored row with this key, so the caller inserts a fresh row.
			return new String[] {"1", itemPermanentKey+""};// will be insert 
		}


	}

	//update read status
	public void updateReadStatus(RSSItem item){
		// Updates every row holding the item's permanent key, in any feed. Any exception is caught
		// and dropped, so callers cannot tell whether a row changed.
		try{
			ContentValues args = new ContentValues();
			args.put(ItemDBAdapter.KEY_RSS_READSTATUS, item.getReadstatus());
			db.update(ItemDBAdapter.DATABASE_TABLE_ITEM,args
					, KEY_ITEMPERMANENTKEY+"="+item.getItemPermanentKey(), null);  
		}
		catch (Exception e) {}


	}
}
