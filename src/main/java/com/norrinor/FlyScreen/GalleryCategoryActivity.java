/*
 * Shows a two-tab widget gallery, with Featured widgets in one tab and Browse by category in the
 * other, for a user whose credentials Util supplies to the shared Protocol. getWidgetsList shows a
 * progress dialog and starts a thread that loads the available widgets. The thread takes them from
 * Util's cache, or from the server when the cache is empty or more than a day old, and fetches the
 * user's selected widgets if Protocol has none. The result code goes to a Handler, which appends
 * the locally defined widgets and builds the category and featured lists, or shows an error
 * dialog. Tapping a category opens GalleryItemActivity. Tapping an add button queues the widget
 * through Protocol. Pressing back reports whether anything was added.
 */
package com.norrinor.FlyScreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.norrinor.FlyScreen.protocol.Protocol;
import com.norrinor.FlyScreen.protocol.Widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GalleryCategoryActivity extends TabActivity {
	/**
	 * This is the full catalogue from Protocol, with the locally defined widgets appended to it in
	 * the handler before sorting.
	 */
	private ArrayList<Widget> availableWidgets;
	/**
	 * The user's current widgets. The item adapter checks it to pick button images, and addWidget
	 * appends to it.
	 */
	private ArrayList<Widget> selectedWidgets;

	public Protocol protocol;
	/**
	 * The distinct categories in order of first appearance in the sorted catalogue. The Browse
	 * list position indexes straight into this list.
	 */
	private ArrayList<String> availableCategoryNames;

	public Util util;

	private static final String TAG = "FlyScreen";

	ListView mList, mList2;

	/**
	 * This is true from onCreate until onDestroy. showError checks it so that no dialog is shown
	 * once the screen is gone.
	 */
	static boolean isUp;
	private static final int ID_DIALOG_PROGRESS = 0;
	/**
	 * addWidget sets this, and onKeyDown uses it to choose the result code.
	 */
	boolean isAdded;

	private ArrayList<Widget> featured;

	ListAdapter mAdapter;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.getWindow().getAttributes().flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		TabHost tabHost = getTabHost();

		// Inflating into the tab content view attaches both list views, so setContent can find
		// them by id.
		LayoutInflater.from(this).inflate(R.layout.gallery_category,
				tabHost.getTabContentView(), true);

		TabHost.TabSpec tab = tabHost.newTabSpec(getString(R.string.featured));
		tab.setIndicator(getString(R.string.featured),
				getResources().getDrawable(R.drawable.btn_star_big_off));
		tab.setContent(R.id.ListViewFeatured);

		tabHost.addTab(tab);

		tab = tabHost.newTabSpec(getString(R.string.browse));
		tab.setIndicator(getString(R.string.browse), getResources().getDrawable(R.drawable.browse_grey));
		tab.setContent(R.id.ListViewBrowse);

		tabHost.addTab(tab);

		util = Util.getInstance(getApplicationContext());
		protocol = Protocol.getInstance(getApplicationContext());

		// The credentials must be on the shared Protocol before getWidgetsList issues any request.
		protocol.setUserid(util.getUserid());
		protocol.setUsername(util.getUsername());
		protocol.setPassword(util.getPassword());

		mList = (ListView) findViewById(R.id.ListViewBrowse);
		mList2 = (ListView) findViewById(R.id.ListViewFeatured);

		// This returns at once, because the loading happens on a background thread and fills the
		// lists later through the handler.
		getWidgetsList();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		isUp = true;

		mList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {

				Intent i = new Intent(GalleryCategoryActivity.this,
						GalleryItemActivity.class);

				// The position maps directly into availableCategoryNames, because the Browse
				// adapter was built from that list.
				i.putExtra("category", availableCategoryNames.get(position));

				startActivity(i);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// This clears the cached catalogue on the shared Protocol instance, so it does not keep
		// this screen's list.
		protocol.setAvailableWidgetsList(null);
		protocol = null;

		isUp = false;
		mAdapter = null;
		mList = null;
		protocol = null;
		util = null;
		availableCategoryNames = null;
	}

	public void getWidgetsList() {
		showDialog(ID_DIALOG_PROGRESS);

		final Handler handlerCall = new Handler() {
			@Override
			public void handleMessage(final Message message) {
				try {
					// Exceptions from dismissDialog are ignored, so result handling continues even
					// if the progress dialog is no longer showing.
					dismissDialog(ID_DIALOG_PROGRESS);
				} catch (Exception e) {
				}

				final String code = (String) message.obj;

				// A 403 leaves the screen unchanged and shows no dialog.
				if ("403".equals(code)) {
				} else if ("200".equals(code)) {
					// onDestroy nulls protocol, so a result that arrives after the screen closes
					// builds nothing.
					if (protocol != null) {
						availableWidgets = protocol.getAvailableWidgetsList();

						Widget item;

						item = new Widget();
						item.setId(Widget.WIDGET_ID_CALENDAR);
						item.setCategory(getString(R.string.calendar));
						item.setTitle(getString(R.string.calendar));

						item = new Widget();
						item.setId(Widget.WIDGET_ID_SMS);
						item.setCategory(getString(R.string.sms));
						item.setTitle(getString(R.string.sms));
						availableWidgets.add(item);

						item = new Widget();
						item.setId(Widget.WIDGET_ID_TUNEWIKI);
						item.setCategory("Music");
						item.setTitle("TuneWiki");

						item = new Widget();
						item.setId(Widget.WIDGET_ID_GMAIL);
						item.setCategory("Email");
						item.setTitle("Unread Gmail");
						availableWidgets.add(item);

						item = new Widget();
						item.setId(Widget.WIDGET_ID_FSQUARE);
						item.setCategory(getString(R.string.social));
						item.setTitle("Foursquare");

						item = new Widget();
						item.setId(Widget.WIDGET_ID_NATIVE1);
						item.setType(Widget.WIDGET_TYPE_NATIVE);
						item.setCategory(getString(R.string.android_widgets));
						item.setTitle(getString(R.string.homescreen_widget_1));
						availableWidgets.add(item);

						item = new Widget();
						item.setId(Widget.WIDGET_ID_NATIVE2);
						item.setType(Widget.WIDGET_TYPE_NATIVE);
						item.setCategory(getString(R.string.android_widgets));
						item.setTitle(getString(R.string.homescreen_widget_2));
						availableWidgets.add(item);

						// The sort uses Widget's natural ordering, which fixes the order in which
						// categories first appear below.
						Collections.sort(availableWidgets);

						selectedWidgets = protocol.getWidgetsList();

						availableCategoryNames = new ArrayList<String>();

						// The contains check keeps only the first occurrence, so categories Email,
						// Email, Social yield [Email, Social].
						for (Widget w : availableWidgets) {
							if (!availableCategoryNames.contains(w.getCategory()))
								availableCategoryNames.add(w.getCategory());
						}

						mAdapter = new MyListAdapter(GalleryCategoryActivity.this,
								R.layout.gallery_category_item, availableCategoryNames);

						mList.setAdapter(mAdapter);

						featured = new ArrayList<Widget>();

						// Featured is the subset of the catalogue whose ids match these two
						// values.
						for (Widget w : availableWidgets)
							if (w.getId() == Widget.WIDGET_ID_BRAVO || w.getId() == 2043795)
								featured.add(w);

						ListAdapter mAdapter2 = new MyListAdapterItems(
								GalleryCategoryActivity.this, R.layout.gallery_item_item,
								featured);
						mList2.setAdapter(mAdapter2);
					}
				} else if ("600".equals(code)) {
					// 600 means the network request failed, and every other non-200 code gets the
					// generic processing error.
					GalleryCategoryActivity.showError(
							GalleryCategoryActivity.this, getString(R.string.error),
							getString(R.string.network_failed));
				} else {
					GalleryCategoryActivity.showError(
							GalleryCategoryActivity.this, getString(R.string.error),
							getString(R.string.error_processing_request));
				}
			}
		};

		Thread thread = new Thread() {
			// its own references: onDestroy nulls the activity's while this may still run
			Util util = GalleryCategoryActivity.this.util;
			Protocol protocol = GalleryCategoryActivity.this.protocol;

			public void run() {
				// Both results start at 0, which is not 200, so a path that sets neither is
				// reported as an error.
				int result = 0, result2 = 0;

				// turn alarm off
				if (FlyScreenService.isStarted()) {
					FlyScreenService.getInstance().setAlarm(-1);
				}

				// The cache is loaded before the stored catalogue is read.
				util.load();

				protocol.setAvailableWidgetsList(util.getAvailableWidgets());

				// A missing or empty cache forces a server fetch, and the result is saved with the
				// current time in seconds.
				if (protocol.getAvailableWidgetsList() == null
						|| protocol.getAvailableWidgetsList().size() == 0) {

					if (protocol != null) {
						result = protocol.sendPostGetWidgetsList(
								GalleryCategoryActivity.this);

						if (util == null)
							util = Util.getInstance(getApplicationContext());

						util.load();
						util.setAvailableWidgets(protocol.getAvailableWidgetsList());
						util.setLastupdateAvailableWidgets((int) (System
								.currentTimeMillis() / 1000L));
						util.save();
					}
				}

				else {
					// The cache is refreshed once it is more than 86400 seconds old. Stored at
					// 1000 with now at 90000, the age is 89000, which is over 86400, so it is
					// fetched again.
					if (System.currentTimeMillis() / 1000L
							- util.getLastupdateAvailableWidgets() > 86400L) {
						result = protocol
								.sendPostGetWidgetsList(GalleryCategoryActivity.this);

						util = Util.getInstance(getApplicationContext());

						util.load();

						util.setAvailableWidgets(protocol.getAvailableWidgetsList());
						util.setLastupdateAvailableWidgets((int) (System
								.currentTimeMillis() / 1000L));
						util.save();
					} else {
						// A fresh cache counts as success without any request.
						result = 200;
					}
				}

				// Selected widgets are requested only when Protocol holds none.
				if (protocol != null) {
					if (protocol.getWidgetsList() != null
							&& protocol.getWidgetsList().size() != 0)
						result2 = 200;
					else
						result2 = protocol.sendPost(GalleryCategoryActivity.this, false);
				}

				// The first non-200 code is reported. For example, result 200 with result2 600
				// posts "600", which shows the network-failed dialog.
				if (result != 200) {
					Message message = handlerCall.obtainMessage(1, "" + result);
					handlerCall.sendMessage(message);
				} else if (result2 != 200) {
					Message message = handlerCall.obtainMessage(1, "" + result2);
					handlerCall.sendMessage(message);
				} else {
					Message message = handlerCall.obtainMessage(1, "" + result);
					handlerCall.sendMessage(message);
				}
			}
		};

		thread.start();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		if (id == ID_DIALOG_PROGRESS) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setIndeterminate(true);
			// The dialog is not cancelable, so the user waits until the handler dismisses it.
			progressDialog.setCancelable(false);
			dialog = progressDialog;
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Builds an alert whose OK button only closes it, and shows it only while the gallery is up.
	 */
	public static void showError(final Context context, String title,
			String message) {
		final String button1String = "OK";

		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setTitle(title);
		ad.setMessage(message);
		ad.setNegativeButton(button1String, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
			}
		});
		ad.setCancelable(true);
		if (GalleryCategoryActivity.isUp)
			ad.show();
	}

	/**
	 * Each Browse row shows one category name in rowText, reusing convertView when the list offers
	 * one.
	 */
	public class MyListAdapter extends ArrayAdapter<String> {
		int resource;
		Context context;

		public MyListAdapter(Context _context, int _resource, List<String> _items) {
			super(_context, _resource, _items);
			resource = _resource;
			context = _context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(resource, null);
			} else {
				view = convertView;
			}

			TextView rowText = (TextView) view.findViewById(R.id.rowText);

			String category_name = getItem(position);

			rowText.setText(category_name);

			return view;
		}
	}

	/**
	 * Each row shows a widget title and an add button whose image shows whether that widget's id
	 * is already among selectedWidgets.
	 */
	public class MyListAdapterItems extends ArrayAdapter<Widget> {
		int resource;
		Context context;

		public MyListAdapterItems(Context _context, int _resource, List<Widget> _items) {
			super(_context, _resource, _items);
			resource = _resource;
			context = _context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(resource, null);
			} else {
				view = convertView;
			}

			TextView rowText = (TextView) view.findViewById(R.id.rowText);

			Widget item = getItem(position);

			rowText.setText(item.getTitle());

			ImageView button = (ImageView) view.findViewById(R.id.rowButton);

			// The widget is stored as a tag so the click listener can recover it from the tapped
			// view.
			view.setTag(item);
			button.setTag(item);
			button.setImageResource(R.drawable.add_widget);

			// decide whether the user has added the item, to set the
			// right image

			for (Widget w : selectedWidgets) {
				// Widgets are matched by id, not by object identity.
				if (w.getId() == item.getId()) {
					button.setImageResource(R.drawable.add_widget_off);
					break;
				}
			}

			button.setOnClickListener(new OnClickListener() {
				public void onClick(final View view) {
					Widget w = (Widget) view.getTag();

					// check if already added, do nothing

					for (Widget sw : selectedWidgets) {
						if (sw.getId() == w.getId())
							return;
					}

					((ImageView) view).setImageResource(R.drawable.add_widget_off);

					showNotification(context, getString(R.string.adding));

					addWidget(w, false);
				}
			});

			return view;
		}
	}

	/**
	 * Appends the widget to selectedWidgets, then queues an Object[] of this activity, protocol,
	 * "1" and the widget. An exception is only printed, and isAdded is set either way.
	 */
	public void addWidget(Widget w, boolean edit) {
		try {
			selectedWidgets.add(w);

			protocol.addToQueue(new Object[] { GalleryCategoryActivity.this,
					protocol, "1", w });
		} catch (Exception e) {
			e.printStackTrace();
		}

		isAdded = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = false;

		// Back returns RESULT_OK if any widget was added during this visit and RESULT_CANCELED
		// otherwise, then consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isAdded)
				setResult(RESULT_OK);
			else
				setResult(RESULT_CANCELED);
			finish();
			retval = true;
		} else {
			retval = super.onKeyDown(keyCode, event);
		}

		return retval;
	}

	static void showNotification(Context appcontext, String message) {
		// The application context keeps the toast independent of this activity's lifetime.
		appcontext = appcontext.getApplicationContext();
		CharSequence text = message;
		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText(appcontext, text, duration);
		toast.show();
	}

}
