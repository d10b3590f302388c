/*
 * Robolectric tests of the actions on a tapped item. Each test signs in against the fake server,
 * taps an item on a widget page and picks an entry from the popup. It then checks what reached the
 * server, the screen, the dialog or the activity that was started. The helpers build on each
 * other: page selects a widget's page, tap finds a row on that page and clicks both the row and
 * the popup entry, click presses a dialog view by its text, toast waits for a toast, and opened
 * starts the activity from the last intent. Twitter tests begin with withTwitter, which registers
 * two Twitter users, posts one tweet and runs a menu update so that the tweet is on screen.
 */
package com.norrinor.FlyScreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.norrinor.FlyScreen.protocol.IMItem;
import com.norrinor.FlyScreen.protocol.RSSItem;
import com.norrinor.FlyScreen.protocol.RSSWidget;
import com.norrinor.FlyScreen.protocol.Widget;
import com.norrinor.FlyScreen.protocol.twitpic.TwitPic;
import com.norrinor.FlyScreen.protocol.twitpic.exception.InvalidImageTypeException;
import com.norrinor.FlyScreen.protocol.twitpic.exception.InvalidUsernameOrPasswordException;
import com.norrinor.FlyScreen.quickcontact.QuickContactWindow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import flyserver.FlyServer;
import phone.Phone;
import phone.PhoneContent;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class ItemActionsTest extends FlyTest {
	/**
	 * The signed-in phone account; its name is also registered as a Twitter user in withTwitter,
	 * and server records are expected to start with it.
	 */
	static final String ME = "15551234";
	/**
	 * Widget id of the news page whose item starting "Harbour bridge" links to BRIDGE.
	 */
	static final int LEDGER = 2043798;
	static final String BRIDGE = "http://ledger.example/2010/10/harbour-bridge";
	/**
	 * The tweet posted in withTwitter; its embedded link is what "Open URL" on a tweet is expected
	 * to load.
	 */
	static final String BOBS = "Ferry runs late tonight http://ferry.example/winter";

	/** The lock screen with a Twitter page showing a tweet of bob's; both are Twitter users. */
	private CustomControlView withTwitter() {
		// The Twitter widget and users are added after sign-in, so the menu update is what brings
		// the new page and the posted tweet to the phone; without it, page would throw for
		// FlyServer.TWITTER.
		CustomControlView ccv = signedIn(ME, "secret");
		server.addWidget(ME, FlyServer.TWITTER);
		server.addTwitterUser(ME, "tweetpw");
		server.addTwitterUser("bob", "bobpw");
		server.post(ME, FlyServer.TWITTER, "bob", BOBS);
		ccv.onOptionsItemSelected(new RoboMenuItem(CustomControlView.MENU_UPDATE));
		updated(ccv);
		return ccv;
	}

	/**
	 * Searches the widgets linearly by id. Index i is used both for the widget array and for the
	 * child of ccv.pages, so the two must be in the same order. showPage(i) makes the page current
	 * before its view is returned, and an unknown id fails the test with that id.
	 */
	static View page(CustomControlView ccv, int widgetId) {
		for (int i = 0; i < ccv.getArrWidget().length; i++)
			if (ccv.getArrWidget()[i].getId() == widgetId) {
				ccv.showPage(i);
				return ccv.pages.getChildAt(i);
			}
		throw new AssertionError("no page " + widgetId);
	}

	/** Taps the first item on the widget's page whose text starts so, then the popup's entry. */
	static Object tap(CustomControlView ccv, int widgetId, String start, String entry) {
		ListView list = (ListView) page(ccv, widgetId).findViewById(R.id.ListView01);
		// Runs the queued main-looper work so the list has laid out its rows; before that,
		// getChildAt(i) can return null and the click would have no row view.
		shadowOf(Looper.getMainLooper()).idle(); // laid out
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// Chat and tweet rows are matched on their message, and all other rows on toString.
			// The first row whose text starts with start wins, so the prefix must single out the
			// intended row.
			if ((item instanceof IMItem ? ((IMItem) item).getMessage() : item.toString()).startsWith(start)) {
				// The position is passed as both position and row id.
				list.performItemClick(list.getChildAt(i), i, i);
				// A null entry taps only the row, for cases where no popup is expected, such as a
				// locked screen.
				if (entry != null)
					click(ShadowDialog.getLatestDialog(), entry);
				return item;
			}
		}
		throw new AssertionError("no item " + start);
	}

	/**
	 * findViewsWithText with FIND_VIEWS_WITH_TEXT collects views whose text contains the given
	 * text, ignoring case, and the first one found is clicked. If nothing matches, get(0) throws
	 * IndexOutOfBoundsException.
	 */
	static void click(Dialog dialog, String text) {
		ArrayList<View> found = new ArrayList<>();
		dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	static void toast(CustomControlView ccv, int message, Object... args) {
		// Formats the resource string with args just as the app would, then waits until the screen
		// dump shows it with the "[toast] " marker.
		Phone.waitFor(() -> Phone.screen(ccv).contains("[toast] " + ccv.getString(message, args)));
	}

	static HtmlActivity opened(CustomControlView ccv) {
		// getNextStartedActivity consumes the intent, so each call to opened must follow exactly
		// one activity start. setup runs the activity through create, start and resume before it
		// is returned.
		Intent intent = shadowOf(ccv).getNextStartedActivity();
		return Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
	}

	@Test
	public void openShowsTheFetchedArticleAndTheDotTurnsRead() {
		CustomControlView ccv = signedIn(ME, "secret");
		ccv.protocol.sendRequestFullItems(ccv); // as the full-content alarm after an update
		RSSItem item = (RSSItem) tap(ccv, LEDGER, "Harbour bridge", "Open URL");
		HtmlActivity html = opened(ccv);
		assertEquals(BRIDGE, html.webviewUrl);
		assertTrue(html.webviewContent.contains("repairs to its turning gear"));
		assertTrue(Phone.screen(html).contains("Harbour bridge reopens after"));
		// tap returns the list's own item object, so its read status shows the in-memory change
		// made by opening it.
		assertEquals("read", item.getReadstatus());
		ImageView dot = (ImageView) page(ccv, LEDGER).findViewById(R.id.dotImage);
		// The dot is checked by the resource id its drawable was created from, which tells whether
		// it was redrawn with the read image.
		assertEquals(R.drawable.widget_rsswvga_dot_read, shadowOf(dot.getDrawable()).getCreatedFromResId());
		ccv.protocol.loadFromDb(ccv); // the items as the next start reads them back
		for (Widget w : ccv.protocol.getWidgetsList())
			if (w.getId() == LEDGER) {
				RSSItem stored = ((RSSWidget) w).getItems().get(0);
				// URL and status are joined into one string so that a failure shows both values.
				assertEquals(BRIDGE + " read", stored.getUrl() + " " + stored.getReadstatus());
			}
		// One open of the item is counted against LEDGER.
		assertEquals(1, Util.getInstance(ccv).getOpenURLCount(LEDGER));
	}

	@Test
	public void tagToReadLaterAndShareByEmailReachTheServer() {
		CustomControlView ccv = signedIn(ME, "secret");
		tap(ccv, LEDGER, "Harbour bridge", "Tag to read later");
		toast(ccv, R.string.tagged_to_read_later);
		// The server's first tagged record holds the account followed by the item's link; the
		// expected text has two spaces between them.
		assertEquals(ME + "  " + BRIDGE, server.tagged().get(0).toString());

		tap(ccv, LEDGER, "Harbour bridge", "Share by Email");
		Dialog email = ShadowDialog.getLatestDialog();
		((EditText) email.findViewById(R.id.emailSendPopupEditText)).setText("ann@example.com");
		email.findViewById(R.id.emailSendPopupSend).performClick();
		toast(ccv, R.string.shared_by_email);
		assertEquals(ME + " ann@example.com " + BRIDGE, server.shared().get(0).toString());
		Util util = Util.getInstance(ccv);
		// Tagging and sharing are each counted once for the widget.
		assertEquals(1, util.getTaggedItemCount(LEDGER));
		assertEquals(1, util.getSharedItemCount(LEDGER));
	}

	@Test
	public void aTweetReadBackFromTheDbIsTaggedWithItsPage() {
		CustomControlView ccv = withTwitter();
		// A second tweet is posted so that the update adds a new one, which is then read back from
		// the database before being tagged.
		server.post(ME, FlyServer.TWITTER, "bob", "Calm crossing today");
		ccv.onOptionsItemSelected(new RoboMenuItem(CustomControlView.MENU_UPDATE));
		updated(ccv);
		ccv.protocol.loadFromDb(ccv); // as the next start
		ccv.drawLayout();
		IMItem tweet = (IMItem) tap(ccv, FlyServer.TWITTER, "Calm", "Tag to read later");
		toast(ccv, R.string.tagged_to_read_later);
		// The tagged text is a status link built from the server URL, the author and the tweet's
		// permanent key, so the reloaded tweet must still carry its author and key.
		assertEquals(server.url() + "/twitter/bob/status/" + tweet.getItemPermanentKey(), server.tagged().get(0).message);
	}

	@Test
	public void shareOnTwitterRetweetDmAndReplyGoThroughTheSendDialog() {
		CustomControlView ccv = withTwitter();
		tap(ccv, LEDGER, "Harbour bridge", "Share on Twitter");
		TwSendPopupDialog dialog = TwSendPopupDialog.currentInstance();
		// "Share on Twitter" prefills the item's title, a space and its link.
		assertEquals("Harbour bridge reopens after repairs " + BRIDGE, dialog.twSendPopupEditText.getText().toString());
		dialog.twSendPopupSend.performClick();
		// Waiting for the dialog to close ensures the send has finished before the server's
		// messages are read.
		Phone.waitFor(() -> !dialog.isShowing());
		// Index 0 holds the newest message, as the later check on the reply confirms.
		assertEquals("tweet " + ME + ": Harbour bridge reopens after repairs " + BRIDGE, server.messages(ME, FlyServer.TWITTER).get(0));

		// Each pair gives a popup entry and the text it is expected to prefill. Every tap opens a
		// new send dialog, and currentInstance returns the latest one.
		String[][] prefills = { { "ReTweet", "RT @bob: " + BOBS }, { "DM", "d bob " }, { "Reply", "@bob " } };
		for (String[] prefill : prefills) {
			tap(ccv, FlyServer.TWITTER, "Ferry", prefill[0]);
			assertEquals(prefill[1], TwSendPopupDialog.currentInstance().twSendPopupEditText.getText().toString());
		}
		// After the loop the current dialog is the Reply one, so the appended words follow its
		// "@bob " prefix.
		TwSendPopupDialog reply = TwSendPopupDialog.currentInstance();
		reply.twSendPopupEditText.append("waiting at the pier");
		reply.twSendPopupSend.performClick();
		Phone.waitFor(() -> !reply.isShowing());
		assertEquals("tweet " + ME + ": @bob waiting at the pier", server.messages(ME, FlyServer.TWITTER).get(0));
	}

	@Test
	public void favouriteAsksForTheTwitterPasswordAndReportsAWrongOne() {
		CustomControlView ccv = withTwitter();
		// With no Twitter password stored, Favourite first asks for one in a dialog that reuses
		// the send popup's field and button ids.
		IMItem tweet = (IMItem) tap(ccv, FlyServer.TWITTER, "Ferry", "Favourite");
		Dialog password = ShadowDialog.getLatestDialog();
		assertTrue(Phone.screen(ccv).contains(ccv.getString(R.string.general_twitter_text)));
		((EditText) password.findViewById(R.id.twSendPopupEditText)).setText("wrong");
		password.findViewById(R.id.twSendPopupSend).performClick();
		// The Twitter name is stored even though the password typed was wrong.
		assertEquals(ME, Util.getInstance(ccv).getTwitterName());

		// The test answers no prompt this time; the failure toast and the missing favourite show
		// that the stored wrong password was used.
		tap(ccv, FlyServer.TWITTER, "Ferry", "Favourite");
		toast(ccv, R.string.twitter_failed);
		assertFalse(server.isFavorite(ME, tweet.getItemPermanentKey()));

		// With the right password stored directly, the same tap is expected to mark the tweet as a
		// favourite on the server.
		Util.getInstance(ccv).setTwitterPassword("tweetpw");
		tap(ccv, FlyServer.TWITTER, "Ferry", "Favourite");
		toast(ccv, R.string.favorite_done);
		assertTrue(server.isFavorite(ME, tweet.getItemPermanentKey()));
	}

	@Test
	public void profileFollowsAndUnfollowsTheAuthor() {
		CustomControlView ccv = withTwitter();
		Util.getInstance(ccv).setTwitterName(ME);
		Util.getInstance(ccv).setTwitterPassword("tweetpw");
		// Each step pairs the label expected on the profile's positive button with the toast that
		// pressing it shows. Following first makes the second visit offer unfollow.
		int[][] steps = { { R.string.follow, R.string.now_following }, { R.string.unfollow, R.string.no_longer_following } };
		for (int[] step : steps) {
			tap(ccv, FlyServer.TWITTER, "Ferry", "Profile");
			// The profile dialog is shown only after the tap returns, so the test waits until the
			// newest dialog is an AlertDialog.
			Phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
			AlertDialog profile = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(ccv.getString(step[0]), profile.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			profile.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			toast(ccv, step[1], "bob");
			// The author is followed after the follow step and no longer followed after the
			// unfollow step.
			assertEquals(step[0] == R.string.follow, server.isFollowing(ME, "bob"));
		}
	}

	@Test
	public void copyAndOpenATweetsLink() {
		CustomControlView ccv = withTwitter();
		tap(ccv, FlyServer.TWITTER, "Ferry", "Copy");
		// Copy puts the whole tweet text, link included, on the clipboard.
		assertEquals(BOBS, ((ClipboardManager) ccv.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		tap(ccv, FlyServer.TWITTER, "Ferry", "Open URL");
		HtmlActivity html = opened(ccv);
		// Open URL on a tweet loads the link taken from inside its text, not a page of the tweet.
		assertEquals("http://ferry.example/winter", shadowOf((WebView) html.findViewById(R.id.webviewPreview)).getLastLoadedUrl());
	}

	@Test
	public void aNewTweetWithATwitPicPicture() throws Exception {
		CustomControlView ccv = withTwitter();
		View input = page(ccv, FlyServer.TWITTER).findViewById(R.id.TextViewInput);
		assertTrue(Phone.screen(ccv).contains("What's happening?"));
		((View) input.getParent()).performClick();
		TwSendPopupDialog dialog = TwSendPopupDialog.currentInstance();
		dialog.twSendPopupEditText.setText("The new ferry");
		dialog.twSendPopupAttach.performClick();
		// The picker answers with the app's icon file, and the upload then asks for the Twitter
		// password.
		Phone.pickPicture(ccv, new File("src/main/res/drawable/icon.png"));

		Dialog password = ShadowDialog.getLatestDialog();
		((EditText) password.findViewById(R.id.twSendPopupEditText)).setText("tweetpw");
		password.findViewById(R.id.twSendPopupSend).performClick();
		// The upload finishes when a picture link containing "/twitpic/" appears in the tweet
		// text.
		Phone.waitFor(() -> dialog.twSendPopupEditText.getText().toString().contains("/twitpic/"));
		String text = dialog.twSendPopupEditText.getText().toString();
		// Everything from the first "http" onward is taken as the picture URL; the bytes it serves
		// must equal the uploaded icon.
		try (InputStream picture = new URL(text.substring(text.indexOf("http"))).openStream()) {
			assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png")), picture.readAllBytes());
		}
		dialog.twSendPopupAttach.performClick(); // a picture the gallery keeps no file for: nothing to upload
		Robolectric.setupContentProvider(PhoneContent.Pictures.class, "media");
		Intent picker = shadowOf(ccv).getNextStartedActivityForResult().intent;
		// A row inserted with empty ContentValues has no file behind it.
		Uri fileless = ccv.getContentResolver().insert(Uri.parse("content://media/external/images/media"), new ContentValues());
		shadowOf(ccv).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(fileless));
		// The text is unchanged, so no second link was added for the picture that has no file.
		assertEquals(text, dialog.twSendPopupEditText.getText().toString());

		dialog.twSendPopupSend.performClick();
		Phone.waitFor(() -> !dialog.isShowing());
		assertEquals("tweet " + ME + ": " + text, server.messages(ME, FlyServer.TWITTER).get(0));
		ccv.onOptionsItemSelected(new RoboMenuItem(CustomControlView.MENU_UPDATE));
		updated(ccv);
		// After the next update the sent text, link included, appears on the Twitter page.
		assertTrue(Phone.screen(ccv).contains(text));
	}

	@Test
	public void twitPicErrorAnswersBecomeTheirExceptions() throws Exception {
		// Only the Twitter user is registered here; no lock screen is needed to call TwitPic
		// directly.
		server.addTwitterUser(ME, "tweetpw");
		ProgressDialog dialog = new ProgressDialog(RuntimeEnvironment.getApplication());
		try {
			// Each upload must throw the named exception; fail() runs only if it returns normally.
			new TwitPic(ME, "wrong").upload(new File("src/main/res/drawable/icon.png"), dialog);
			fail();
		} catch (InvalidUsernameOrPasswordException e) {
		}
		try {
			// The right password with a non-image file must be rejected as an invalid image type.
			new TwitPic(ME, "tweetpw").upload(new File("src/main/AndroidManifest.xml"), dialog);
			fail();
		} catch (InvalidImageTypeException e) {
		}
	}

	@Test
	public void googleReaderStarToggles() {
		CustomControlView ccv = signedIn(ME, "secret");
		server.addWidget(ME, FlyServer.GREADER);
		ccv.onOptionsItemSelected(new RoboMenuItem(CustomControlView.MENU_UPDATE));
		updated(ccv);
		// Id of the first Google Reader item on the fake server, which the star is expected to
		// mark and unmark.
		String garlic = "tag:reader,2010:item/0001";
		View star = ((ListView) page(ccv, FlyServer.GREADER).findViewById(R.id.ListView01)).getChildAt(0).findViewById(R.id.ImageViewStar);
		star.performClick();
		// The star's tag is "+" when starred and "-" when not; the test waits because the change
		// is not made before performClick returns.
		Phone.waitFor(() -> "+".equals(star.getTag()));
		assertTrue(server.isStarred(ME, garlic));
		// the row drawn again, as when it scrolls out and back: it still shows the star
		ListView list = (ListView) page(ccv, FlyServer.GREADER).findViewById(R.id.ListView01);
		list.getAdapter().getView(0, list.getChildAt(0), list);
		// getView is given the same row to reuse, so star is still that row's view and must keep
		// "+".
		assertEquals("+", star.getTag());
		star.performClick();
		Phone.waitFor(() -> "-".equals(star.getTag()));
		assertFalse(server.isStarred(ME, garlic));
	}

	@Test
	public void aTapWhileLockedShowsThePadlockAndNoPopup() {
		CustomControlView ccv = signedIn(ME, "secret");
		// An intent with the started_by_service extra brings the screen up locked.
		ccv.onNewIntent(new Intent().putExtra(ccv.getString(R.string.started_by_service), true));
		tap(ccv, LEDGER, "Harbour bridge", null);
		assertTrue(Phone.screen(ccv).contains(ccv.getString(R.string.screen_locked)));
		// Only the padlock message is shown; no quick-contact popup opens for the item.
		assertFalse(ShadowDialog.getLatestDialog() instanceof QuickContactWindow);
		ShadowDialog.getLatestDialog().dismiss(); // before its own timer does, in the next test
	}
}
