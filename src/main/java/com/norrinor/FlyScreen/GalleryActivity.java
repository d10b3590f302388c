/*
 * Shows the user's widgets as a drag-to-reorder list that merges server widgets held by Protocol
 * with local widgets whose on/off flags and saved slots live in Util. Each onResume gives Protocol
 * the stored credentials and calls getWidgetsList, which loads on a worker thread and posts to a
 * Handler that builds the merged list and attaches the adapter and drop listener. The Add button
 * hands the list to GalleryCategoryActivity; pick screens reach back through the static instance
 * to addWeather and addWidget. Done stores each local widget's row in Util and queues the rest for
 * the server before finishing.
 */
package com.norrinor.FlyScreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.norrinor.FlyScreen.Adapters.GalleryReorderAdapter;
import com.norrinor.FlyScreen.protocol.Protocol;
import com.norrinor.FlyScreen.protocol.Widget;

import java.util.ArrayList;

public class GalleryActivity extends Activity
{
	private static final String TAG = "FlyScreen";
	/**
	 * Id passed to showDialog and dismissDialog for the shared progress dialog built in
	 * onCreateDialog.
	 */
	private static final int ID_DIALOG_PROGRESS = 0;
    
	/**
	 * Shared Protocol object, given the stored user id, name and password in onResume before any
	 * request thread starts.
	 */
	public Protocol protocol;
	
	/**
	 * Rows shown in the list view; after loading it holds server and local widgets merged in slot
	 * order, and the drop listener and addWidget's handler edit it in place.
	 */
	public ArrayList<Widget> selectedWidgets;
	
	Button buttonDone;
	Button buttonAdd;

	public Util util;
	
	/**
	 * Adapter over selectedWidgets; it stays null if the list never loaded, which addWidget's
	 * handler checks.
	 */
	public GalleryReorderAdapter mAdapter;
	
	public ListView list;	
	
	static GalleryActivity instance;	// the pick screens add the weather widget through it
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Each method writes its name to this shared static string on CustomControlView, so it
		// names the last step entered.
		CustomControlView.infoForDebug = "GalleryActivity.onCreate";
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.gallery_widget);
		// Portrait only; onConfigurationChanged requests it again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
		instance = this;
	}

	
	/**
	 * Shows the progress dialog, then on a worker thread either reuses the list Protocol already
	 * holds or requests it, and posts the status code as a string to a handler that builds the
	 * merged list.
	 */
	public void getWidgetsList()
	{
		CustomControlView.infoForDebug = "GalleryActivity.getWidgetsList";
		showDialog(ID_DIALOG_PROGRESS);

		// Created on the calling thread, so handleMessage runs on that thread's looper and can
		// touch views; the worker thread only posts to it.
		final Handler handlerCall = new Handler() {
        	public void handleMessage(Message msg) {
        		CustomControlView.infoForDebug = "GalleryActivity.getWidgetsList.handleMessage";
        		// Wrapped because the dialog may already be gone.
        		try {dismissDialog(ID_DIALOG_PROGRESS);} catch (Exception e) {}
        		String response = (String) msg.obj;      		
        		// A 403 status shows nothing and leaves the list as it was.
        		if ("403".equals(response)) {
        		} else if ("200".equals(response)) {
        			if (protocol != null) {
        				selectedWidgets = protocol.getWidgetsList();
        				// the pick screen was handed our list with the local widgets in it: they are placed again below
        				for (int j = selectedWidgets.size() - 1; j >= 0; j--)
        					if (selectedWidgets.get(j).getId() <= -2)
        						selectedWidgets.remove(j);
        				
        				// One slot per server widget plus one per enabled local widget, e.g. 5
        				// server widgets with Calendar and Gmail on gives length 7.
        				int length = selectedWidgets.size();
        				if (util.isHasCalendarWidget())
        					length++;
        				if (util.isHasSMSWidget())
        					length++;
        				if (util.isHasTuneWikiWidget()) 
        					length++;
        				if (util.isHasGmailWidget()) 
        					length++;
        				if (util.isHasFSquareWidget()) 
        					length++;
        				if (util.isHasNative1Widget())
        					length++;
        				if (util.isHasNative2Widget())
        					length++;
        					
        				// Now we create an array which will have all the widgets in the right place
        				Widget [] widgets = new Widget[length];
        				int position = 0;
        				
        				if (util.isHasCalendarWidget()) {
        					Widget calendarWidget = new Widget();
			    			calendarWidget.setId(Widget.WIDGET_ID_CALENDAR);
			    			calendarWidget.setType(Widget.WIDGET_TYPE_CALENDAR);
			    			calendarWidget.setTitle("Calendar");
			    			// A stored slot past the end resets to 0, then taken slots are skipped
			    			// with wrap-around, and the slot found is saved back so Util matches
			    			// the display. E.g. length 4, Calendar at 0 and SMS stored at 0: SMS
			    			// moves to 1.
			    			position = util.getCalendarWidgetPosition();
			    			if (position >= length) position = 0;
			    			while (widgets[position] != null) position = (position + 1) % length;
					    	util.setCalendarWidgetPosition(position);
			    			widgets[position] = calendarWidget;
        				}
        				if (util.isHasSMSWidget()) {
        					Widget smsWidget = new Widget();
			    			smsWidget.setId(Widget.WIDGET_ID_SMS);
			    			smsWidget.setType(Widget.WIDGET_TYPE_SMS);
			    			smsWidget.setTitle("SMS");
			    			// Same placement as Calendar; block order decides who keeps a shared
			    			// slot: Calendar, then SMS, TuneWiki, Gmail, Foursquare and the two
			    			// native widgets.
			    			position = util.getSmsWidgetPosition();
			    			if (position >= length) position = 0;
			    			while (widgets[position] != null) position = (position + 1) % length;
					    	util.setSmsWidgetPosition(position);
			    			widgets[position] = smsWidget;
        				}
        				if (util.isHasTuneWikiWidget()) {
        					Widget tuneWikiWidget = new Widget();
        					tuneWikiWidget.setId(Widget.WIDGET_ID_TUNEWIKI);
        					tuneWikiWidget.setType(Widget.WIDGET_TYPE_TUNEWIKI);
        					tuneWikiWidget.setCategory("Music");
        					tuneWikiWidget.setTitle("TuneWiki");
			    			position = util.getTuneWikiWidgetPosition();
			    			if (position >= length) position = 0;
			    			while (widgets[position] != null) position = (position + 1) % length;
					    	util.setTuneWikiWidgetPosition(position);
        					widgets[position] = tuneWikiWidget;
        				}
        				if (util.isHasGmailWidget()) {
        					Widget gmailWidget = new Widget();
        					gmailWidget.setId(Widget.WIDGET_ID_GMAIL);
        					gmailWidget.setType(Widget.WIDGET_TYPE_GMAIL);
        					gmailWidget.setCategory("Email");
        					gmailWidget.setTitle("Gmail");
			    			position = util.getGmailWidgetPosition();
			    			if (position >= length) position = 0;
			    			while (widgets[position] != null) position = (position + 1) % length;
					    	util.setGmailWidgetPosition(position);
        					widgets[position] = gmailWidget;
        				}
        				if (util.isHasFSquareWidget()) {
        					Widget fsquareWidget = new Widget();
        					fsquareWidget.setId(Widget.WIDGET_ID_FSQUARE);
        					fsquareWidget.setType(Widget.WIDGET_TYPE_FSQUARE);
        					fsquareWidget.setCategory("Social");
        					fsquareWidget.setTitle("Foursquare");
			    			position = util.getFsquareWidgetPosition();
			    			if (position >= length) position = 0;
			    			while (widgets[position] != null) position = (position + 1) % length;
					    	util.setFsquareWidgetPosition(position);
        					widgets[position] = fsquareWidget;
        				}
         				if (util.isHasNative1Widget()) {
        					Widget native1Widget = new Widget();
        					native1Widget.setId(Widget.WIDGET_ID_NATIVE1);
        					native1Widget.setType(Widget.WIDGET_TYPE_NATIVE);
        					native1Widget.setCategory("Android Widgets");
        					// Native widgets take their titles from labels stored in Util.
        					native1Widget.setTitle(util.getNative1WidgetLabel());
			    			position = util.getNative1WidgetPosition();
			    			if (position >= length) position = 0;
			    			while (widgets[position] != null) position = (position + 1) % length;
					    	util.setNative1WidgetPosition(position);
        					widgets[position] = native1Widget;
        				}
         				if (util.isHasNative2Widget()) {
        					Widget native2Widget = new Widget();
        					native2Widget.setId(Widget.WIDGET_ID_NATIVE2);
        					native2Widget.setType(Widget.WIDGET_TYPE_NATIVE);
        					native2Widget.setCategory("Android Widgets");
        					native2Widget.setTitle(util.getNative2WidgetLabel());
			    			position = util.getNative2WidgetPosition();
			    			if (position >= length) position = 0;
			    			while (widgets[position] != null) position = (position + 1) % length;
					    	util.setNative2WidgetPosition(position);
        					widgets[position] = native2Widget;
        				}
        				        				
        				// Then we fill the free slots with the remaining widgets
        				int i = 0;
        				// Server widgets keep their order and fill the gaps left to right; length
        				// counts them all, so every slot gets filled. E.g. length 4 with locals at
        				// 0 and 2: widgets A and B go to 1 and 3.
        				for (Widget widget : selectedWidgets)
        				{
        					while (widgets[i] != null) i++;
        					widgets[i] = widget;
        					i++;
        				}
        				// Persists the positions adjusted above.
        				util.save();

        				// Finally we copy the final values back into the ArrayList
        				selectedWidgets = new ArrayList<Widget>();
        				for (Widget widget : widgets) {
        					selectedWidgets.add(widget);
        				}

        				// A new adapter and drop listener are attached on each load.
        				mAdapter = new GalleryReorderAdapter(GalleryActivity.this, R.layout.edit_track_list_item, selectedWidgets);
        				// The layout's list must be a TouchInterceptor for this cast; its drop
        				// events reorder selectedWidgets.
        				list.setAdapter(mAdapter);
                        ((TouchInterceptor) list).setDropListener(mDropListener);        				
        				
        			}
        		} else if ("600".equals(response)) {
    				// 600 is the network-failure code; any other code, including 0 when protocol
    				// is null, gets the generic error.
    				showError(GalleryActivity.this, "Error", "Network error - please check your connection and try again");
        		} else {
    				showError(GalleryActivity.this, "Error", "Error Processing request");
        		}
        	}
    	};
		
    	// Does the request work off the main thread and reports back only through handlerCall.
    	final Thread thread = new Thread() { 
        	public void run() {
				CustomControlView.infoForDebug = "GalleryActivity.getWidgetsList.thread";
				int response_code = 0;
		    	if (FlyScreenService.isStarted()) {
		    		FlyScreenService.getInstance().setAlarm(-1);
		    	}
				if (protocol != null) {
					// A non-empty list already in Protocol counts as success without a request, so
					// a list set earlier through setWidgetsList is reused.
					if (protocol.getWidgetsList() != null && protocol.getWidgetsList().size() != 0) {
						response_code = 200;
					} else 
						response_code = protocol.sendPost(GalleryActivity.this, false);
				}
				if (!"200".equals(response_code)) {
					// The code is posted as a string, e.g. 200 as "200", because the handler
					// compares strings.
					Message msg = handlerCall.obtainMessage(1, "" + response_code);
					handlerCall.sendMessage(msg);	
				} else {
					Message msg = handlerCall.obtainMessage(1, "" + response_code);
					handlerCall.sendMessage(msg);	
				}
        	}
    	};
		thread.start();				
	}
	
	/**
	 * Called by the TouchInterceptor after a drag; from is removed first, so to indexes the
	 * shortened list: moving 0 to 2 in [A,B,C,D] gives [B,C,A,D].
	 */
	private TouchInterceptor.DropListener mDropListener = 
        new TouchInterceptor.DropListener() {
        public void drop(int from, int to) {
        	Widget item = selectedWidgets.get(from);
            selectedWidgets.remove(from);
            selectedWidgets.add(to, item);
            mAdapter.notifyDataSetChanged();
    		list.invalidateViews();
        }
    };	
	
	/**
	 * Static so other screens can call it with their own context; an exception from show is
	 * swallowed so the caller carries on.
	 */
	public static void showError(Context context, String title, String message)
	{
		CustomControlView.infoForDebug = "GalleryActivity.showError";
		String button1String = "OK";
	
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setTitle(title);
		ad.setMessage(message);
	
		// The OK button only closes the dialog.
		ad.setNegativeButton(button1String, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
			}
		});
	
		ad.setCancelable(true);
		try {
			ad.show();
		} catch (Exception e) {}
	}
		
	@Override
	protected void onResume()
	{
		super.onResume();
		CustomControlView.infoForDebug = "GalleryActivity.onResume";
		
		// Protocol gets the stored credentials before getWidgetsList starts its thread, which may
		// send a request with them.
		util = Util.getInstance(getApplicationContext());
		protocol = Protocol.getInstance(getApplicationContext());
		protocol.setUserid(util.getUserid());
		protocol.setUsername(util.getUsername());
		protocol.setPassword(util.getPassword());
		
		// Looked up before the load starts because the handler sets its adapter.
		list = (ListView) findViewById(R.id.list);
        // Runs on every resume, so coming back from the pick screens reloads and re-merges the
        // list.
        getWidgetsList();
        
		buttonDone = (Button) findViewById(R.id.ButtonDone);
		buttonAdd = (Button) findViewById(R.id.ButtonAdd);
		
        buttonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CustomControlView.infoForDebug = "GalleryActivity.onResume.buttonAdd";
				final Intent intent = new Intent(GalleryActivity.this, GalleryCategoryActivity.class);
				
				// The pick screens get the merged list, local widgets included, through Protocol;
				// the load handler strips ids of -2 and below when it returns.
				protocol.setWidgetsList(selectedWidgets);
				
				startActivityForResult(intent, 102);
			}
		});		
        
        buttonDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CustomControlView.infoForDebug = "GalleryActivity.onResume.buttonDone";
				// Local widgets are not sent, only their row is stored in Util; Facebook and
				// GReader both store a row and are sent.
				ArrayList<Widget> sentWidgets = new ArrayList<Widget>();
				
				// Counts every row, local ones included, so a stored index is a row in the full
				// list: for [Calendar, A, SMS, B] Calendar gets 0, SMS 2, and only A and B are
				// sent.
				int position = 0;
				// With no loaded list the button does nothing and the screen stays open.
				if (selectedWidgets != null) {

					for (Widget widget : selectedWidgets) {
				    	if (widget.getId() == Widget.WIDGET_ID_CALENDAR) {
				    		util.setCalendarWidgetPosition(position);
				    		util.save();
				    	} else if (widget.getId() == Widget.WIDGET_ID_SMS) {
				    		util.setSmsWidgetPosition(position);
				    		util.save();
				    	} else if (widget.getId() == Widget.WIDGET_ID_GMAIL) {
				    		util.setGmailWidgetPosition(position);
				    		util.save();
				    	} else if (widget.getId() == Widget.WIDGET_ID_FACEBOOK) {
				    		util.setFacebookWidgetPosition(position);
				    		util.save();
				    		sentWidgets.add(widget); 
				    	} else if (widget.getId() == Widget.WIDGET_ID_GREADER) {
				    		util.setGreaderWidgetPosition(position);
				    		util.save();
				    		sentWidgets.add(widget); 
				    	} else if (widget.getId() == Widget.WIDGET_ID_TUNEWIKI) {
				    		util.setTuneWikiWidgetPosition(position);
				    		util.save();
				    	} else if (widget.getId() == Widget.WIDGET_ID_FSQUARE) {
				    		util.setFsquareWidgetPosition(position);
				    		util.save();
				    	} else if (widget.getId() == Widget.WIDGET_ID_NATIVE1) {
				    		util.setNative1WidgetPosition(position);
				    		util.save();
				    	} else if (widget.getId() == Widget.WIDGET_ID_NATIVE2) {
				    		util.setNative2WidgetPosition(position);
				    		util.save();
				    	} else {
					    	sentWidgets.add(widget); 
				    	}
				    	position++;
					}
					
			        // Protocol keeps the sent list, so the next getWidgetsList reuses it without a
			        // request.
			        protocol.setWidgetsList(sentWidgets);

					// The server update is queued as an array of context, protocol, "3" and the
					// list rather than sent here, so finishing does not wait for it.
					protocol.addToQueue(new Object[] {getApplicationContext(), protocol, "3", sentWidgets});
					setResult(RESULT_OK);
					GalleryActivity.this.finish();
				}
			}
		});		
        
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		CustomControlView.infoForDebug = "GalleryActivity.onConfigurationChange";
		// Reasserts portrait on every configuration change.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onConfigurationChanged(newConfig);
	}	

	protected Dialog onCreateDialog(int id) {
		CustomControlView.infoForDebug = "GalleryActivity.onCreateDialog";
		Dialog dialog;
	    if (id == ID_DIALOG_PROGRESS) {
	        ProgressDialog progress = new ProgressDialog(this);
	        progress.setMessage("Please wait...");
	        progress.setIndeterminate(true);
	        // Not cancelable, so it stays until a handler dismisses it.
	        progress.setCancelable(false);
	        dialog = progress;
	    } else {
	        dialog = super.onCreateDialog(id);
	    }
	    return dialog;	
    }

	
	
	/**
	 * Opens a dialog to search for a weather location; the search runs on a worker thread, results
	 * fill a spinner, and saving stores the chosen key as the widget's weather code and passes the
	 * widget to addWidget with isEditing.
	 */
	public void addWeather(final Widget widget, final CompoundButton buttonView, final boolean isEditing) 
	{
		CustomControlView.infoForDebug = "GalleryActivity.addWeather";
		final Dialog mDialog = new Dialog(GalleryActivity.this, R.style.MyDialog);
		mDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.weather_search);
		mDialog.setTitle("Weather");
	
		final Button searchSavePopupButton = (Button) mDialog.findViewById(R.id.searchSavePopupButton);
		final Button searchPopupButtonCancel = (Button) mDialog.findViewById(R.id.searchPopupButtonCancel);
	
		final RadioButton celsiusButton = (RadioButton) mDialog.findViewById(R.id.RadioButton01);
		// Both radio buttons start from the stored Celsius setting; only the save button writes it
		// back.
		celsiusButton.setChecked(util.isUseCelsius());

		final RadioButton fahrenheitButton = (RadioButton) mDialog.findViewById(R.id.RadioButton02);
		fahrenheitButton.setChecked(!util.isUseCelsius());
		
		searchPopupButtonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CustomControlView.infoForDebug = "GalleryActivity.addWeather.cancel";
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
			}
	    });
	
		final Button searchPopupButton = (Button) mDialog.findViewById(R.id.searchPopupButton);
		searchPopupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CustomControlView.infoForDebug = "GalleryActivity.addWeather.search";
				final EditText searchPopupText = (EditText) mDialog.findViewById(R.id.searchPopupText);
				final Spinner spinnerWeather = (Spinner) mDialog.findViewById(R.id.spinnerWeather);
				// The search text is read at click time, before the thread starts.
				final String search = searchPopupText.getText().toString();
				showDialog(ID_DIALOG_PROGRESS);

				final Handler handlerCall = new Handler() {
		        	public void handleMessage(Message msg) {
		        		try {dismissDialog(ID_DIALOG_PROGRESS);} catch (Exception e) {}
		        		@SuppressWarnings("unchecked")
						ArrayList<KeyValueHelper> weatherResults = (ArrayList<KeyValueHelper>) msg.obj;		        		
		        		// Null or empty results both show the generic error and leave the spinner
		        		// and save button as they were.
		        		if (weatherResults == null || weatherResults.isEmpty()) {
		        			showError(GalleryActivity.this, "Error", "Error Processing request");
		        		} else {
		        			ArrayAdapter<KeyValueHelper> adapter = new ArrayAdapter<KeyValueHelper>(GalleryActivity.this, android.R.layout.simple_spinner_item, weatherResults);
		        			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        			spinnerWeather.setAdapter(adapter);
		        			// The spinner and save button are made visible only once there are
		        			// results to pick from.
		        			spinnerWeather.setVisibility(View.VISIBLE);
		        			searchSavePopupButton.setVisibility(View.VISIBLE);
		        		}
		        	}
		    	};
				
		    	final Thread thread = new Thread() { 
		        	public void run() {
						CustomControlView.infoForDebug = "GalleryActivity.addWeather.search.thread";
						final ArrayList<KeyValueHelper> results = protocol.sendPostSearchWeather(GalleryActivity.this, search);
						Message msg = handlerCall.obtainMessage(1, results);
						handlerCall.sendMessage(msg);							
		        	}
		    	};
				thread.start();				
				
			}
	    });

		searchSavePopupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomControlView.infoForDebug = "GalleryActivity.addWeather.save";
				final Spinner spinnerWeather = (Spinner) mDialog.findViewById(R.id.spinnerWeather);
				final KeyValueHelper kvh = (KeyValueHelper) spinnerWeather.getSelectedItem();
				// The key of the selected entry becomes the weather code sent with the widget.
				widget.setWeatherCode(kvh.key);
				
				// Starts the add request before the unit setting is saved; addWidget shows its own
				// progress dialog.
				addWidget(widget, isEditing);
				util.setUseCelsius(celsiusButton.isChecked());
				util.save();
	    		
	    		if (mDialog != null && mDialog.isShowing()) {
	    			mDialog.dismiss();
	    		}
			}
	    });
	    	
		mDialog.show();
	}

	

	/**
	 * Sends a new or edited widget on a worker thread; for a new one the server's reply code is
	 * taken as its feed id and the new order, that widget first, is sent too.
	 */
	public void addWidget(final Widget widget, final boolean isEditing) 
	{
		CustomControlView.infoForDebug = "GalleryActivity.addWidget";
		showDialog(ID_DIALOG_PROGRESS);

		final Handler handlerCall = new Handler() {
        	public void handleMessage(Message msg) {
        		CustomControlView.infoForDebug = "GalleryActivity.addWidget.handlerCall";
        		try {dismissDialog(ID_DIALOG_PROGRESS);} catch (Exception e) {}
        		if (mAdapter != null) {	// none when the list failed to load
        			// what is 2 only when the add and the reorder both ran, so edits and failed
        			// adds leave the list unchanged.
        			if (msg.what == 2)
        				selectedWidgets.add(0, widget);	// the added widget goes on top of the list
        			mAdapter.notifyDataSetChanged();
        		}
        		String response = (String) msg.obj;      		
        		// 0, 403, 500 and 600 are errors; any other code, e.g. the order reply after an
        		// add, counts as success.
        		if ("403".equals(response) || "500".equals(response)) {
			    	showError(GalleryActivity.this, "Error", "Error Processing request");
        		} else if ("0".equals(response)) {
        			showError(GalleryActivity.this, "Error", "Error Processing request");
        		} else if ("600".equals(response)) {
        			showError(GalleryActivity.this, "Error", "Network error - please check your connection and try again");
        		} else if ("200".equals(response)) { 
        			showError(GalleryActivity.this, "Successful", "Successful");
        		} else {        			
        			showError(GalleryActivity.this, "Successful", "Successful");
        		}
        	}
    	};
		
    	final Thread thread = new Thread() { 
        	public void run() {
				CustomControlView.infoForDebug = "GalleryActivity.addWidget.thread";
				int response_code = protocol.sendPostAddWidget(GalleryActivity.this, widget, isEditing);
				// Any code but 0, 403, 500 or 600 counts as success and as the new feed id, e.g. a
				// reply of 812 sets feed id 812; edits skip this and just report the code.
				if (response_code != 0 && response_code != 403 && response_code != 500 && response_code != 600 && !isEditing) {
					widget.setFeedId(response_code);
					
					// To avoid adding any custom widget (-2 to -8) here we must create another list, the added widget on top
					ArrayList<Widget> sentWidgets = new ArrayList<Widget>();
					sentWidgets.add(widget);
					if (selectedWidgets != null)
						for (Widget widget: selectedWidgets)
						{
							int id = widget.getId();
							if (id != -2 && id != -3 && id != -4 && id != -5 && id != -6 && id != -7 && id != -8) {
								sentWidgets.add(widget); 
							}
						}

					// The order reply replaces the add reply as the code the handler sees.
					response_code = protocol.sendWidgetOrder(GalleryActivity.this, sentWidgets);
					Message msg = handlerCall.obtainMessage(2, "" + response_code);	// 2: the handler updates the gallery display object
					handlerCall.sendMessage(msg);	
				} else {
					Message msg = handlerCall.obtainMessage(1, "" + response_code);
					handlerCall.sendMessage(msg);	
				}
        	}
    	};
		thread.start();
	}


}
