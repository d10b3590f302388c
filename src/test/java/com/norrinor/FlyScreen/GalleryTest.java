package com.norrinor.FlyScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norrinor.FlyScreen.Adapters.GalleryReorderAdapter;
import com.norrinor.FlyScreen.protocol.WeatherWidget;
import com.norrinor.FlyScreen.protocol.Widget;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

public class GalleryTest extends FlyTest {
	/**
	 * The signed-in user's number; the server keeps each user's widget list under it.
	 */
	static final String USER = "15551234";
	ActivityController<GalleryActivity> gallery;
	Preferences settings;

	/** Settings' widgets entry: the gallery, with the user's widgets listed. */
	private GalleryActivity gallery(CustomControlView ccv) {
		// Kept in the field so done() can go back through the settings to the lock screen.
		settings = settings(ccv);
		tap(settings, "widgetsPreference");
		// Built from the intent the settings started for a result, so finishing the gallery hands
		// that result back to the settings.
		gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(settings).getNextStartedActivityForResult().intent).setup();
		// Tests read mAdapter, the list and selectedWidgets right after this, so wait until the
		// adapter is set.
		Phone.waitFor(() -> gallery.get().mAdapter != null);
		return gallery.get();
	}

	/** Add: the pick screen comes over the gallery and has the catalog. */
	private GalleryCategoryActivity pick() {
		gallery.get().findViewById(R.id.ButtonAdd).performClick();
		// Stopped as the pick screen covers it, so backToGallery can restart it as the system
		// would.
		gallery.pause().stop();
		GalleryCategoryActivity pick = Phone.next(gallery.get(), GalleryCategoryActivity.class);
		Phone.waitFor(() -> ((ListView) pick.findViewById(R.id.ListViewBrowse)).getAdapter() != null);
		return pick;
	}

	/** A category tapped on the Browse tab. */
	private static GalleryItemActivity category(GalleryCategoryActivity pick, String name) {
		// Tab 1 is Browse; the Browse list is read only after this switch.
		pick.getTabHost().setCurrentTab(1);
		ListView browse = pick.findViewById(R.id.ListViewBrowse);
		for (int i = 0; i < browse.getCount(); i++)
			if (name.equals(browse.getItemAtPosition(i)))
				browse.performItemClick(null, i, i);
		return Robolectric.buildActivity(GalleryItemActivity.class, shadowOf((Activity) pick).getNextStartedActivity()).setup().get();
	}

	/** The titles the list's rows show. */
	private static String rows(ListView list) {
		// Only rows laid out as children are read, so rows scrolled out of view are not listed;
		// each title ends with '|'.
		Phone.waitFor(() -> list.getChildCount() > 0);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View title = list.getChildAt(i).findViewById(R.id.rowText);
			// A row has its title in rowText or, in the other row layout, in line1.
			sb.append(((TextView) (title != null ? title : list.getChildAt(i).findViewById(R.id.line1))).getText()).append('|');
		}
		return sb.toString();
	}

	/** The row of that title in a list. */
	private static View row(ListView list, String title) {
		// split takes a regex, so the bar is escaped, and the trailing empty field is dropped;
		// titles keep child order, so title i is child i.
		String[] titles = rows(list).split("\\|");
		for (int i = 0; i < titles.length; i++)
			if (titles[i].equals(title))
				return list.getChildAt(i);
		throw new AssertionError(title + " not in " + rows(list));
	}

	/** Back from the pick screens to the gallery, which lists the widgets again. */
	private GalleryActivity backToGallery() {
		// The adapter as it was, to tell when coming back has listed the widgets anew.
		GalleryReorderAdapter before = gallery.get().mAdapter;
		// Follows the stop in pick(): the gallery comes back to the front.
		gallery.restart().start().resume();
		Phone.waitFor(() -> gallery.get().mAdapter != before);
		return gallery.get();
	}

	/** Done: the order goes to the server; back from the settings, the lock screen gets their result and updates. */
	private void done(CustomControlView ccv) {
		gallery.get().findViewById(R.id.ButtonDone).performClick();
		// Each step back hands the finished screen's result to the one below, so the order runs
		// gallery, settings, lock screen.
		Phone.back(settings, gallery.get());
		settings.onBackPressed();
		Phone.back(ccv, settings);
		updated(ccv);
	}

	private static String titles(Iterable<Widget> widgets) {
		StringBuilder sb = new StringBuilder();
		for (Widget w : widgets)
			sb.append(w.getTitle()).append('|');
		return sb.toString();
	}

	private static void queueDone(CustomControlView ccv) {
		// Adds and removes reach the server through the queue thread; the server is read only once
		// that thread has stopped.
		Phone.waitFor(() -> !ccv.protocol.isQueueThreadRunning());
	}

	@Test
	public void theCatalogsCategoriesAndACategorysWidgets() {
		CustomControlView ccv = signedIn(USER, "secret");
		gallery(ccv);
		GalleryCategoryActivity pick = pick();
		assertEquals("Morning Ledger|Circuit Weekly|", rows((ListView) pick.findViewById(R.id.ListViewFeatured)));
		GalleryItemActivity social = category(pick, "Social");
		assertEquals("Android Widgets|Email|News|SMS|Social|Sports|Technology|Weather|", rows((ListView) pick.findViewById(R.id.ListViewBrowse)));
		assertEquals("Facebook|Google Reader|Twitter|", rows(social.getListView()));
		assertTrue(Phone.screen(social).startsWith("Social\n"));
	}

	@Test
	public void aNewsWidgetAddedShowsItsItemsAfterTheUpdateAndWidgetsAddedCanBeRemovedAndMoved() {
		CustomControlView ccv = signedIn(USER, "secret");
		gallery(ccv);
		GalleryCategoryActivity pick = pick();
		row(category(pick, "Technology").getListView(), "Circuit Weekly").findViewById(R.id.rowButton).performClick();
		assertEquals(ccv.getString(R.string.adding), ShadowToast.getTextOfLatestToast());
		row(category(pick, "Social").getListView(), "Twitter").findViewById(R.id.rowButton).performClick();
		queueDone(ccv);
		// The server's list follows page order: the three widgets already there, then the two
		// added.
		assertEquals(Arrays.asList(2043798, 56591, 128976, 2043795, 44516), server.widgetIds(USER));
		GalleryActivity g = backToGallery();
		assertEquals("Morning Ledger|Touchline Sports|Weather|Circuit Weekly|Twitter|", titles(g.selectedWidgets));
		remove(g, "Twitter");	// in the same visit: the added widgets carry the server's feed ids
		// Twitter is gone, so four rows are left; x = 2 takes row 3, Circuit Weekly, and drops it
		// on row 0.
		drag(g.list, 2, 3, 0);
		done(ccv);
		// Twitter's id is gone and the moved page's id comes first.
		assertEquals(Arrays.asList(2043795, 2043798, 56591, 128976), server.widgetIds(USER));
		assertTrue(Phone.screen(ccv), Phone.screen(ccv).contains("Circuit Weekly\nPocket projector fits in a shirt pocket"));
	}

	/** Remove asks first; a server widget goes through /widgets/remove, a local one turns its flag off. */
	private static void remove(GalleryActivity g, String title) {
		row(g.list, title).findViewById(R.id.ImageViewRemove).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.waitFor(() -> true);
	}

	@Test
	public void removeAServerAndALocalWidget() {
		CustomControlView ccv = signedIn(USER, "secret");
		// SMS is saved as on before the gallery opens; with no position set it is listed first.
		ccv.util.setHasSMSWidget(true);
		ccv.util.save();
		GalleryActivity g = gallery(ccv);
		assertEquals("SMS|Morning Ledger|Touchline Sports|Weather|", titles(g.selectedWidgets));
		remove(g, "Touchline Sports");
		remove(g, "SMS");
		// The local widget is off at once, without the queue or Done.
		assertFalse(ccv.util.isHasSMSWidget());
		queueDone(ccv);
		// Only the server widget's removal reaches the server, so two ids are left.
		assertEquals(Arrays.asList(2043798, 128976), server.widgetIds(USER));
		done(ccv);
		assertEquals("Morning Ledger|Weather|", titles(Arrays.asList(ccv.getArrWidget())));
	}

	private static void touch(View list, int action, int x, View row) {
		// y is the row's middle, e.g. top 120 and height 60 give 150.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, row.getTop() + row.getHeight() / 2, 0));
	}

	/** A finger put on a row at x, moved over another row and lifted. */
	private static void drag(ListView list, int x, int from, int to) {
		// Down, move and up at one x; x = 2 puts the finger on the row's grabber at its left edge.
		touch(list, MotionEvent.ACTION_DOWN, x, list.getChildAt(from));
		touch(list, MotionEvent.ACTION_MOVE, x, list.getChildAt(to));
		touch(list, MotionEvent.ACTION_UP, x, list.getChildAt(to));
		Phone.waitFor(() -> true);
	}

	@Test
	public void aRowDraggedByItsGrabberReordersThePages() {
		CustomControlView ccv = signedIn(USER, "secret");
		ccv.util.setHasSMSWidget(true);
		// Position 3 puts SMS after the three server pages.
		ccv.util.setSmsWidgetPosition(3);
		ccv.util.save();
		GalleryActivity g = gallery(ccv);
		Phone.waitFor(() -> g.list.getChildCount() == 4);
		drag(g.list, g.list.getWidth() / 2, 0, 2);	// by its title: the list only scrolls
		drag(g.list, 2, 1, 1);						// let go where it was taken
		// Neither the drag by the title nor the one dropped on its own row changes the order.
		assertEquals("Morning Ledger|Touchline Sports|Weather|SMS|", titles(g.selectedWidgets));
		// Morning Ledger from 0 to 2 gives Touchline Sports, Weather, Morning Ledger, SMS; then
		// SMS goes from 3 to 0.
		drag(g.list, 2, 0, 2);
		drag(g.list, 2, 3, 0);
		assertEquals("SMS|Touchline Sports|Weather|Morning Ledger|", titles(g.selectedWidgets));
		assertEquals("SMS|Touchline Sports|Weather|Morning Ledger|", rows(g.list));
		done(ccv);
		// The server gets only its three widgets, in their new order; the SMS page's place is kept
		// on the phone, now 0.
		assertEquals(Arrays.asList(56591, 128976, 2043798), server.widgetIds(USER));
		assertEquals(0, ccv.util.getSmsWidgetPosition());
		assertEquals("SMS|Touchline Sports|Weather|Morning Ledger|", titles(Arrays.asList(ccv.getArrWidget())));
	}

	@Test
	public void theLocalWidgetsAdded() {
		CustomControlView ccv = signedIn(USER, "secret");
		// A Google account on the phone, which the Gmail widget takes as its account.
		shadowOf(AccountManager.get(ccv)).addAccount(new Account("ann@gmail.com", "com.google"));
		gallery(ccv);
		GalleryCategoryActivity pick = pick();
		row(category(pick, "SMS").getListView(), "SMS").findViewById(R.id.rowButton).performClick();
		assertTrue(ccv.util.isHasSMSWidget());
		// The three server pages come first, so SMS goes at 3 and the next local page at 4.
		assertEquals(3, ccv.util.getSmsWidgetPosition());

		GalleryItemActivity android = category(pick, "Android Widgets");
		row(android.getListView(), "Home screen widget 1").findViewById(R.id.rowButton).performClick();
		Intent picker = shadowOf(android).getNextStartedActivityForResult().intent;
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, picker.getAction());
		int id = picker.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		AppWidgetProviderInfo clock = new AppWidgetProviderInfo();
		clock.label = "Analog clock";
		// Binds the picked id to a provider; its label becomes the page's title.
		shadowOf(AppWidgetManager.getInstance(android)).addBoundWidget(id, clock);	// the system's picker chose it
		shadowOf(android).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		assertEquals(id, ccv.util.getNative1WidgetId());
		assertEquals(4, ccv.util.getNative1WidgetPosition());
		row(category(pick, "Email").getListView(), "Unread Gmail").findViewById(R.id.rowButton).performClick();
		assertEquals("ann@gmail.com", ccv.util.getGmailAccount());	// its page shows only up to Android 2.1 (Util.isHasGmailWidget)

		assertEquals("Morning Ledger|Touchline Sports|Weather|SMS|Analog clock|", titles(backToGallery().selectedWidgets));
		done(ccv);
		assertEquals("Morning Ledger|Touchline Sports|Weather|SMS|Analog clock|", titles(Arrays.asList(ccv.getArrWidget())));
	}

	@Test
	public void twoLocalWidgetsAddedAtTheSameLastPlaceAreBothListed() {
		CustomControlView ccv = signedIn(USER, "secret");
		gallery(ccv);
		row(category(pick(), "SMS").getListView(), "SMS").findViewById(R.id.rowButton).performClick();
		remove(backToGallery(), "Weather");	// the SMS page keeps its place, now the last but one
		Phone.runsAndroid(Build.VERSION_CODES.ECLAIR_MR1);	// its Gmail page is listed
		row(category(pick(), "Email").getListView(), "Unread Gmail").findViewById(R.id.rowButton).performClick();
		// Both local pages hold the same position, and the list must still show both.
		assertEquals(ccv.util.getSmsWidgetPosition(), ccv.util.getGmailWidgetPosition());
		assertEquals("Gmail|Morning Ledger|Touchline Sports|SMS|", titles(backToGallery().selectedWidgets));
	}

	/** The location dialog: a search, then the results in its spinner or an error. */
	private static void search(Dialog weather, GalleryActivity g, String text) {
		((EditText) weather.findViewById(R.id.searchPopupText)).setText(text);
		weather.findViewById(R.id.searchPopupButton).performClick();
		// Waits for either outcome, so the same helper serves a search with no results.
		Phone.waitFor(() -> Phone.screen(g).contains("Error Processing request")
				|| weather.findViewById(R.id.spinnerWeather).getVisibility() == View.VISIBLE);
	}

	private static void save(Dialog weather, GalleryActivity g, int choice) {
		((Spinner) weather.findViewById(R.id.spinnerWeather)).setSelection(choice);
		weather.findViewById(R.id.searchSavePopupButton).performClick();
		Phone.waitFor(() -> Phone.screen(g).contains("Successful"));
	}

	private static WeatherWidget weather(CustomControlView ccv) {
		for (Widget w : ccv.getArrWidget())
			if (w instanceof WeatherWidget)
				return (WeatherWidget) w;
		return null;
	}

	@Test
	public void weatherSearchWithResultsAndWithNone() {
		CustomControlView ccv = signedIn(USER, "secret");
		GalleryActivity g = gallery(ccv);
		row(g.list, "Weather").findViewById(R.id.ButtonEditWidget).performClick();
		Dialog weather = ShadowDialog.getLatestDialog();
		search(weather, g, "Atlantis");
		assertTrue(Phone.screen(g).contains("Error\nError Processing request"));
		// Dismisses the error; the location dialog stays open for the next search.
		ShadowDialog.getLatestDialog().dismiss();

		search(weather, g, "port");
		Spinner results = weather.findViewById(R.id.spinnerWeather);
		assertEquals("Lakeport, Northland|Port Avalon, Southcoast", results.getItemAtPosition(0) + "|" + results.getItemAtPosition(1));
		assertEquals(2, results.getCount());
		// RadioButton01 picks Celsius, as the assertion after the save shows.
		weather.findViewById(R.id.RadioButton01).performClick();
		save(weather, g, 1);
		assertTrue(ccv.util.isUseCelsius());
		done(ccv);
		assertEquals("Port Avalon", weather(ccv).getLocation());
	}

	@Test
	public void theWeatherWidgetAddedWithItsLocation() {
		CustomControlView ccv = signedIn(USER, "secret");
		// Weather is removed first so that the catalog's Weather can be added.
		remove(gallery(ccv), "Weather");
		GalleryItemActivity items = category(pick(), "Weather");
		row(items.getListView(), "Weather").findViewById(R.id.rowButton).performClick();
		Dialog weather = ShadowDialog.getLatestDialog();
		// Adding it starts the gallery again, with the location dialog already open.
		assertEquals(GalleryActivity.class.getName(), shadowOf(items).getNextStartedActivity().getComponent().getClassName());
		GalleryActivity g = backToGallery();
		assertTrue(weather.isShowing());
		search(weather, g, "lake");
		save(weather, g, 1);
		// The added weather page is listed first.
		assertEquals("Weather|Morning Ledger|Touchline Sports|", rows(g.list));
		done(ccv);
		assertEquals("Lake Harmon, Highland", weather(ccv).getLocation());
		assertEquals("Weather|Morning Ledger|Touchline Sports|", titles(Arrays.asList(ccv.getArrWidget())));
	}
}
