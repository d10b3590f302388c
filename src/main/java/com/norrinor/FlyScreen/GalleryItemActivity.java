/*
 * Lists the catalog widgets whose category equals the "category" extra and adds them on request.
 * The list from getWidgetsList holds the user's widgets and is shared by every path. The adapter
 * greys the button of any widget whose id is in it, and each way of adding appends to it. Server
 * widgets are queued to the Protocol. SMS and Gmail get a flag and a position in Util. Native
 * home-screen widgets go through the system picker and are kept in onActivityResult. Weather is
 * handed to GalleryActivity.
 */
package com.norrinor.FlyScreen;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ListActivity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrinor.FlyScreen.protocol.Protocol;
import com.norrinor.FlyScreen.protocol.Widget;

import java.util.ArrayList;
import java.util.List;

/**
 * The catalog's widgets of one category (extra "category"), each added with its button: the server's
 * through the queue, the local ones by turning their Util flag on at the next free position.
 * @see GalleryCategoryActivity
 */
public class GalleryItemActivity extends ListActivity {

	public Protocol protocol;
	public Util util;

	private ArrayList<Widget> selectedWidgets;
	private ItemAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomControlView.infoForDebug = "GalleryItemActivity.onCreate";
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		util = Util.getInstance(getApplicationContext());
		protocol = Protocol.getInstance(getApplicationContext());
		// The adapter rows and every add path read and append to this one list, so a widget added
		// here shows as added at once.
		selectedWidgets = protocol.getWidgetsList();

		String category = getIntent().getStringExtra("category");
		setTitle(category);

		ArrayList<Widget> items = new ArrayList<Widget>();
		// The match is exact and case-sensitive, and the catalog's order is kept.
		for (Widget w : protocol.getAvailableWidgetsList())
			if (category.equals(w.getCategory()))
				items.add(w);

		mAdapter = new ItemAdapter(this, R.layout.gallery_item_item, items);
		setListAdapter(mAdapter);
	}

	public class ItemAdapter extends ArrayAdapter<Widget> {
		/**
		 * The layout id, inflated for each row that has no recycled view.
		 */
		int resource;

		public ItemAdapter(Context _context, int _resource, List<Widget> _items) {
			super(_context, _resource, _items);
			resource = _resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			// Recycled rows carry the previous widget's text, tags and image, so getView sets all
			// of them again below.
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

			view.setTag(item);
			button.setTag(item);
			// The image is reset to "add" before the check, or a recycled row would keep another
			// widget's "off" image.
			button.setImageResource(R.drawable.add_widget);

			// decide whether the user has added the item, to set the right image
			for (Widget w : selectedWidgets) {
				// Widgets are matched by id, so any Widget object with the same id counts as
				// already added.
				if (w.getId() == item.getId()) {
					button.setImageResource(R.drawable.add_widget_off);
					break;
				}
			}

			button.setOnClickListener(new OnClickListener() {
				public void onClick(final View view) {
					// The widget comes from the tag set in getView rather than a captured
					// position, which stays correct when rows are recycled.
					Widget w = (Widget) view.getTag();

					// check if already added, do nothing
					for (Widget sw : selectedWidgets) {
						// A second tap on an added widget returns here, so it is never queued or
						// flagged twice.
						if (sw.getId() == w.getId())
							return;
					}

					((ImageView) view).setImageResource(R.drawable.add_widget_off);

					// The image is switched before adding. If the native picker is cancelled, the
					// redraw in onActivityResult puts "add" back, because the widget never entered
					// the list.
					addWidget(w);
				}
			});

			return view;
		}
	}

	public void addWidget(Widget w) {
		CustomControlView.infoForDebug = "GalleryItemActivity.addWidget";
		// With three widgets already chosen, the new one gets position 3, which is the index it
		// takes when appended below.
		int position = selectedWidgets.size();	// the next free position: after the user's widgets

		if (w.getId() == Widget.WIDGET_ID_SMS) {
			util.setHasSMSWidget(true);
			util.setSmsWidgetPosition(position);
		} else if (w.getId() == Widget.WIDGET_ID_GMAIL) {
			// The first Google account is used. With none, the flag and position are still set and
			// no account is stored.
			Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
			if (accounts.length > 0)
				util.setGmailAccount(accounts[0].name);
			util.setHasGmailWidget(true);
			util.setGmailWidgetPosition(position);
		} else if (w.getId() == Widget.WIDGET_ID_NATIVE1 || w.getId() == Widget.WIDGET_ID_NATIVE2) {
			// the system's picker chooses the home-screen widget, onActivityResult keeps it
			int hostId = w.getId() == Widget.WIDGET_ID_NATIVE1 ? Widget.HOST_ID_NATIVE1 : Widget.HOST_ID_NATIVE2;
			// The host id doubles as the request code, so onActivityResult can tell which native
			// slot the pick was for.
			Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
			// The id is allocated before the picker opens. On cancel, onActivityResult gives it
			// back to the same host.
			pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, new AppWidgetHost(this, hostId).allocateAppWidgetId());
			startActivityForResult(pickIntent, hostId);
			return;
		} else if (w.getId() == Widget.WIDGET_ID_WEATHER) {
			// the gallery asks for its location and adds it, so it comes to the front
			GalleryActivity.instance.addWeather(w, null, false);
			// Weather returns without touching this list or Util, because GalleryActivity finishes
			// that add.
			startActivity(new Intent(this, GalleryActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			return;
		} else {
			// Server widgets are appended before the server answers, so their buttons show as
			// added right away. The return skips util.save because no Util flag changed.
			selectedWidgets.add(w);
			protocol.addToQueue(new Object[] { GalleryItemActivity.this, protocol, "1", w });
			GalleryCategoryActivity.showNotification(this, getString(R.string.adding));
			return;
		}
		// Only the SMS and Gmail paths reach here. Their flags are saved and then the widget is
		// appended at the position stored for it.
		util.save();
		selectedWidgets.add(w);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the two native request codes set in addWidget are handled.
		if (requestCode != Widget.HOST_ID_NATIVE1 && requestCode != Widget.HOST_ID_NATIVE2)
			return;
		// -1 stands for "no id" whether the intent is missing or lacks the extra.
		int appWidgetId = data == null ? -1 : data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		if (resultCode == RESULT_OK && appWidgetId != -1) {
			String label = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId).label;
			Widget w = new Widget();
			if (requestCode == Widget.HOST_ID_NATIVE1) {
				util.setNative1WidgetId(appWidgetId);
				util.setNative1WidgetLabel(label);
				util.setHasNative1Widget(true);
				// The list's size before the append is the next free position, as in addWidget.
				util.setNative1WidgetPosition(selectedWidgets.size());
				w.setId(Widget.WIDGET_ID_NATIVE1);
			} else {
				util.setNative2WidgetId(appWidgetId);
				util.setNative2WidgetLabel(label);
				util.setHasNative2Widget(true);
				util.setNative2WidgetPosition(selectedWidgets.size());
				w.setId(Widget.WIDGET_ID_NATIVE2);
			}
			util.save();
			selectedWidgets.add(w);
		} else if (appWidgetId != -1) {
			// A cancelled pick still holds an allocated id, so it is released from the host that
			// allocated it.
			new AppWidgetHost(this, requestCode).deleteAppWidgetId(appWidgetId);
		}
		// The redraw runs on every outcome. On success the button stays "off". On cancel it
		// returns to "add".
		mAdapter.notifyDataSetChanged();
	}
}
