/*
 * Reacts to taps on rows of the widget lists, and also provides contact autocompletion plus
 * preview, error and web page helpers. onItemClick first checks the lock state of the
 * CustomControlView that owns the row, then picks a popup by the exact class of the tapped item.
 * RSS and reader items get a share menu, Twitter-like IM items get a tweet menu, and weather items
 * get a plain dialog. Menu entries carry an event id and the tapped item into a QuickContactWindow
 * anchored along the row's top edge. The static helpers update per-widget counters through Util
 * and save them at once.
 */
package com.norrinor.FlyScreen;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.provider.Contacts;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrinor.FlyScreen.protocol.GReaderItem;
import com.norrinor.FlyScreen.protocol.IMItem;
import com.norrinor.FlyScreen.protocol.RSSItem;
import com.norrinor.FlyScreen.protocol.WeatherItem;
import com.norrinor.FlyScreen.quickcontact.QuickContactItem;
import com.norrinor.FlyScreen.quickcontact.QuickContactWindow;

import java.util.ArrayList;

public class CustomItemClickListener implements AdapterView.OnItemClickListener {

	static String[] PEOPLE_PROJECTION = new String[] {
		Contacts.People._ID,
		Contacts.People.NAME,
    };
	
	
	/**
	 * Turns a touched view amber on press and white on release, cancel or an outside touch.
	 * Returning false lets the touch reach the view's other handlers, including click handling.
	 */
	View.OnTouchListener onTouchListener =new View.OnTouchListener()
	{
		@SuppressWarnings("deprecation")
		public boolean onTouch(View v, MotionEvent event) 
		{
			
			if(event.getAction()== MotionEvent.ACTION_DOWN)
			{
				v.setBackgroundDrawable(null);
				v.setBackgroundColor(Color.rgb(255, 207, 0));

			}
			else if(event.getAction()== MotionEvent.ACTION_MOVE)
			{
				//do nothing
			}
			else if(event.getAction()== MotionEvent.ACTION_UP || event.getAction()== MotionEvent.ACTION_CANCEL 
					||  event.getAction()== MotionEvent.ACTION_OUTSIDE)
			{
				v.setBackgroundColor(Color.rgb(255, 255, 255));
			}
			
			return false;
		}
		
	};
	

	public void onItemClick(AdapterView<?> adapterView, View viewitem,int position, long id) 
	{
		
		CustomControlView ccv = (CustomControlView)viewitem.getContext();
		
		// While the screen is still partly locked, taps are dropped silently. A fully locked
		// screen shows the padlock instead. Any other tap counts as interaction and restarts the
		// timed lock.
		if (ccv.screenStillKindaLocked){
			return;
		}
		else if (ccv.screenLocked){
			ccv.showPadlock();
			return;
		}
		else {
			//reset timer for timed lock
			ccv.startWidgetInteraction();
		}
        
        // the numbers passed to QuickContactItem are the action ids of the popup entries
        if(adapterView.getItemAtPosition(position).getClass() == RSSItem.class) {
	        // Items are matched by exact class with ==, so a subclass of any of these item types
	        // falls through every branch and the tap does nothing.
	        RSSItem rssitem = (RSSItem)adapterView.getItemAtPosition(position);

	        QuickContactWindow mQuickContact;
	        mQuickContact = new QuickContactWindow(ccv);
 
	        
			ImageView ivd = (ImageView)((ViewGroup)viewitem).findViewById(R.id.dotImage);
			ArrayList<QuickContactItem> list = new ArrayList<QuickContactItem>();
			list.add(new QuickContactItem("Open URL", R.drawable.popup_icons_openurl, QuickContactItem.EVENT_OPEN, rssitem, ivd));
			// The tagging entry is left out when the account username starts with *, and the
			// sharing entries depend on which share widgets the protocol reports.
			if (!ccv.protocol.getUsername().startsWith("*")){
				list.add(new QuickContactItem("Tag to read later", R.drawable.popup_icons_tag, QuickContactItem.EVENT_TAG, rssitem, ivd));
			}
			if (ccv.protocol.hasFacebookWidget())
				list.add(new QuickContactItem("Share on Facebook", R.drawable.popup_icons_facebook, QuickContactItem.EVENT_FACEBOOK, rssitem, ivd));
			if (ccv.protocol.hasTweeterWidget())
				list.add(new QuickContactItem("Share on Twitter", R.drawable.popup_icons_twitter, QuickContactItem.EVENT_TWITTER, rssitem, ivd));
			list.add(new QuickContactItem("Share by Email", R.drawable.popup_icons_email, QuickContactItem.EVENT_EMAIL, rssitem, ivd));
			
			int[] location = new int[2];
			viewitem.getLocationOnScreen(location);
			// The anchor rectangle starts at the row's screen position and is one pixel tall. Its
			// right edge adds getRight, which is measured from the parent, to the screen x. For a
			// row at screen position (0, 300) with a right edge of 480, this gives (0, 300, 480,
			// 301).
			mQuickContact.show(new Rect(location[0],
						location[1],
						location[0] + viewitem.getRight(),
						location[1] + 1), list);

        } else if(adapterView.getItemAtPosition(position).getClass() == IMItem.class){
        	IMItem imitem = (IMItem)adapterView.getItemAtPosition(position);

        	// Only IM items whose username starts with @ or contains Twitter get a menu; any other
        	// IM item ignores the tap.
        	if (imitem.getUsername().startsWith("@") || imitem.getUsername().contains("Twitter")){	//if we have a tweeter item 
	        	QuickContactWindow mQuickContact;
	            mQuickContact = new QuickContactWindow(ccv);
	            
	            ArrayList<QuickContactItem> list = new ArrayList<QuickContactItem>();
    			list.add(new QuickContactItem("Reply", R.drawable.popup_icons_reply, QuickContactItem.EVENT_IM_REPLY, imitem, null));
	            if (imitem.getMessage().contains("http://"))
	    			list.add(new QuickContactItem("Open URL", R.drawable.popup_icons_openurl, QuickContactItem.EVENT_IM_OPEN, imitem, null));
	            list.add(new QuickContactItem("ReTweet", R.drawable.popup_icons_retweet, QuickContactItem.EVENT_IM_RETWEET, imitem, null));
	            list.add(new QuickContactItem("DM", R.drawable.popup_icons_dm, QuickContactItem.EVENT_IM_DM, imitem, null));
	            if (!ccv.protocol.getUsername().startsWith("*")) {
	            	list.add(new QuickContactItem("Tag to read later", R.drawable.popup_icons_tag, QuickContactItem.EVENT_IM_TAG, imitem, null));
	            }
	            list.add(new QuickContactItem("Favourite", R.drawable.popup_icons_fav, QuickContactItem.EVENT_IM_FAV, imitem, null));
	            list.add(new QuickContactItem("Profile", R.drawable.popup_icons_profile, QuickContactItem.EVENT_IM_PROFILE, imitem, null));
	            list.add(new QuickContactItem("Copy", R.drawable.popup_icons_clip, QuickContactItem.EVENT_IM_COPY, imitem, null));
	            
	            int[] location = new int[2];
				viewitem.getLocationOnScreen(location);
				mQuickContact.show(new Rect(location[0],
							location[1],
							location[0] + viewitem.getRight(),
							location[1] + 1), list);
        	}
        	
        } else if(adapterView.getItemAtPosition(position).getClass() ==	WeatherItem.class){
        	WeatherItem witem = (WeatherItem)adapterView.getItemAtPosition(position);
        	AlertDialog.Builder ad = new AlertDialog.Builder(viewitem.getContext());
            ad.setTitle(witem.getDayString());
            ad.setMessage(witem.getBriefDescDay());
            // The Close listener is empty because an AlertDialog button already dismisses its
            // dialog.
            ad.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            ad.show();

        } else if(adapterView.getItemAtPosition(position).getClass() == GReaderItem.class){
			GReaderItem greaderItem = (GReaderItem)adapterView.getItemAtPosition(position);

	        QuickContactWindow mQuickContact;
	        mQuickContact = new QuickContactWindow(ccv);
 
	        
			// The same menu as the RSS branch, but built with the reader-specific event ids.
			ImageView ivd = (ImageView)((ViewGroup)viewitem).findViewById(R.id.dotImage);
			ArrayList<QuickContactItem> list = new ArrayList<QuickContactItem>();
			list.add(new QuickContactItem("Open URL", R.drawable.popup_icons_openurl, QuickContactItem.EVENT_GR_OPEN, greaderItem, ivd));
			if (!ccv.protocol.getUsername().startsWith("*")){
				list.add(new QuickContactItem("Tag to read later", R.drawable.popup_icons_tag, QuickContactItem.EVENT_GR_TAG, greaderItem, ivd));
			}
			if (ccv.protocol.hasFacebookWidget())
				list.add(new QuickContactItem("Share on Facebook", R.drawable.popup_icons_facebook, QuickContactItem.EVENT_GR_FACEBOOK, greaderItem, ivd));			
			if (ccv.protocol.hasTweeterWidget())
				list.add(new QuickContactItem("Share on Twitter", R.drawable.popup_icons_twitter, QuickContactItem.EVENT_GR_TWITTER, greaderItem, ivd));
			list.add(new QuickContactItem("Share by Email", R.drawable.popup_icons_email, QuickContactItem.EVENT_GR_EMAIL, greaderItem, ivd));
			
			int[] location = new int[2];
			viewitem.getLocationOnScreen(location);
			mQuickContact.show(new Rect(location[0],
						location[1],
						location[0] + viewitem.getRight(),
						location[1] + 1), list);
        }
	}
	
	public static void incrementSharedItems(CustomControlView ccv){
		Util util = Util.getInstance(ccv.getApplicationContext());
		// A stored count below zero is raised to zero before counting, so -1 becomes 1 after this
		// call while 4 becomes 5. The new value is saved immediately.
		int sharedItems = Math.max(util.getSharedItemCount(ccv.currentWidgetId), 0);
		sharedItems ++;
		util.setSharedItemCount(ccv.currentWidgetId, sharedItems, ccv.currentWidgetType);
		util.save();
	}
	
	private void showPreview(final CustomControlView ccv, String text){
		//show a larger view for the entry
    	AlertDialog.Builder ad = new AlertDialog.Builder(ccv);
        ad.setTitle("Preview");

        // Html.fromHtml turns the entry's markup into plain text for the message, so no tags show.
        ad.setMessage(Html.fromHtml(text).toString());
        ad.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        ad.show();
        
    	//increase the number of previews
		Util util = Util.getInstance(ccv.getApplicationContext());
		// Unlike the shared count, this count is not clamped before the increment.
		int previewedItems = util.getPreviewCount(ccv.currentWidgetId);
		previewedItems ++;
		util.setPreviewCount(ccv.currentWidgetId, previewedItems, ccv.currentWidgetType);
		util.save();
		
		//a preview consists an interaction so we reset the timed lock
		ccv.startWidgetInteraction();
	}
	
	/**
	 * Any context that can host a dialog works here. The single OK button or the back key closes
	 * it.
	 */
	public static void showError(Context context, String errorTitle, String errorMsg){
		String button1String = "OK";
    	AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setTitle(errorTitle);
        ad.setMessage(errorMsg);
        ad.setNegativeButton(button1String, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        ad.setCancelable(true);
        ad.show();
	}
	
	/**
	 * Keeps link navigation inside the WebView and mirrors page loading in the given TextView. The
	 * view shows a loading message when a page starts, is hidden when the page finishes, and shows
	 * the failing URL, code and description on an error.
	 */
	public class FlyscreenWebViewClient extends WebViewClient {

		TextView progress;
		CustomControlView ccv;
		
		public FlyscreenWebViewClient(CustomControlView ccv, TextView progress){
			this.progress = progress;
			this.ccv = ccv;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps every followed link in this WebView.
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progress.setVisibility(View.VISIBLE);
			progress.setText(ccv.getString(R.string.loading_webpage));
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progress.setVisibility(View.GONE);
		}   		
		
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			progress.setText(ccv.getString(R.string.error_loading_url) + "\n" + failingUrl + "\n" + errorCode + ": " + description); 
		}
		 
	}
	
    /**
     * Autocompletes email addresses from the contacts provider; each suggestion is shown and
     * inserted as name<address>.
     */
    public static class ContactListAdapter extends CursorAdapter implements Filterable {
    	private ContentResolver mContent;

        public ContactListAdapter(Context context, Cursor cursor) {
            super(context, cursor);
            mContent = context.getContentResolver();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final TextView view = (TextView) inflater.inflate(
                    android.R.layout.simple_dropdown_item_1line, parent, false);
            // bindView runs after newView and replaces this text with the name<address> form.
            view.setText(cursor.getString(1));
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view).setText(cursor.getString(cursor.getColumnIndex("name")) + "<" + cursor.getString(cursor.getColumnIndex("data")) +">");
        }

        @Override
        public String convertToString(Cursor cursor) {
            // This string is what the text field receives when a suggestion is picked.
            return cursor.getString(cursor.getColumnIndex("name")) + "<" + cursor.getString(cursor.getColumnIndex("data")) +">";
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

            // A filter query provider set on the adapter takes precedence over the built-in query.
            if (getFilterQueryProvider() != null) {
                return getFilterQueryProvider().runQuery(constraint);
            }
            StringBuilder buffer = null;
            String[] args = null;
            if (constraint != null) {
                buffer = new StringBuilder();
                // Without a constraint, every email row is returned. Otherwise names are matched
                // by case-insensitive prefix: typing jo becomes the GLOB pattern JO* against
                // UPPER(name), which matches John and Joanna.
                buffer.append("UPPER(");
                buffer.append("name");
                buffer.append(") GLOB ?");
                args = new String[] { constraint.toString().toUpperCase() + "*" };
            }
            return mContent.query(
                    Contacts.ContactMethods.CONTENT_EMAIL_URI,
                    null,
                    buffer == null ? null : buffer.toString(), args,
                    null);
        }
    }	
}
