/*
 * Read-only content provider that exposes the shared widget list as a two-column cursor of item
 * url and widget id, covering only RSS widgets whose id is in a fixed set. Each query fetches the
 * Protocol and Util singletons and fills the widget list from the database when it is empty.
 * Insert, update and delete change nothing and return 0 or null.
 */
package com.norrinor.FlyScreen.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.norrinor.FlyScreen.Util;
import com.norrinor.FlyScreen.protocol.Protocol;
import com.norrinor.FlyScreen.protocol.RSSItem;
import com.norrinor.FlyScreen.protocol.RSSWidget;
import com.norrinor.FlyScreen.protocol.Widget;

import java.util.ArrayList;

public class UrlsProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.norrinor.FlyScreen/urls");
	public static final String TAG = "FlyScreen";
	/**
	 * Both fields are reassigned on every query rather than in onCreate.
	 */
	Protocol protocol;
	Util util;
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {return 0;}

	@Override
	public String getType(Uri uri) {return null;}

	@Override
	public Uri insert(Uri uri, ContentValues values) {return null;}

	/**
	 * No setup here; the singletons are obtained lazily inside query.
	 */
	@Override
	public boolean onCreate() {return true;}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		protocol = Protocol.getInstance(getContext());	
		util = Util.getInstance(getContext());

		// The database is read only when the in-memory list is empty, so a non-empty list is
		// served as it stands.
		if(protocol.getWidgetsList().size()==0)
			protocol.loadFromDb(this.getContext());

		ArrayList<Widget> list = protocol.getWidgetsList();
		// Column order url, widgetid must match the value order in each added row; list.size() is
		// only an initial capacity.
		MatrixCursor mc = new MatrixCursor(new String[]{"url","widgetid"},list.size());
		if(list!=null){
			for(Widget widget   :   list)
			{

				// type 3 is an RSS widget
				if(widget.getType() == Widget.WIDGET_TYPE_RSS)
				{
					// The cast relies on the type check above; a widget reporting the RSS type
					// must be an RSSWidget.
					RSSWidget rssWidget = (RSSWidget)widget;              
					int id = rssWidget.getId();
					// only these feed ids have their item urls exposed
					if( (id == Widget.WIDGET_ID_TECHCRUNCH) ||
							(id == Widget.WIDGET_ID_REUTERSMOBILE) ||
							(id == Widget.WIDGET_ID_BBC) ||
							(id == 2043768)||
							(id == Widget.WIDGET_ID_CNN)||
							(id == Widget.WIDGET_ID_MTV)
					  )
					{
					// Adds one row per feed item, with the id stored as a decimal string, e.g. id
					// 42 becomes "42".
					for(RSSItem item:rssWidget.getItems())
						mc.addRow(new String[]{item.getUrl(),rssWidget.getId()+""});
					}
				}	
			}
		// An RSS widget with no items, or none in the id set, leaves the cursor empty but not
		// null.
		return mc;
		}else return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {return 0;}
}
