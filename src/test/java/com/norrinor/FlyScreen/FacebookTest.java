package com.norrinor.FlyScreen;

import static com.norrinor.FlyScreen.ItemActionsTest.ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.norrinor.FlyScreen.protocol.IMItem;
import com.norrinor.FlyScreen.quickcontact.QuickContactWindow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import flyserver.FlyServer;
import phone.Phone;

public class FacebookTest extends FlyTest {
	static final String LUNCH = "Lunch at noon?";

	/** The lock screen with a Facebook page showing a post of Ann's. */
	private CustomControlView withFacebook() {
		CustomControlView ccv = signedIn(ME, "secret");
		server.addWidget(ME, FlyServer.FACEBOOK);
		server.post(ME, FlyServer.FACEBOOK, "Ann", LUNCH);
		update(ccv);
		return ccv;
	}

	private static void update(CustomControlView ccv) {
		ccv.onOptionsItemSelected(new RoboMenuItem(CustomControlView.MENU_UPDATE));
		updated(ccv);
	}

	private static ExpandableListView posts(CustomControlView ccv) {
		ExpandableListView posts = (ExpandableListView) ItemActionsTest.page(ccv, FlyServer.FACEBOOK).findViewById(R.id.ExpandableListViewFacebook);
		shadowOf(Looper.getMainLooper()).idle(); // laid out
		return posts;
	}

	/** Taps the post whose text starts so, then the popup's entry. */
	private static void tapPost(CustomControlView ccv, String start, String entry) {
		ExpandableListView posts = posts(ccv);
		for (int i = 0; i < posts.getCount(); i++)
			if (((IMItem) posts.getItemAtPosition(i)).getMessage().startsWith(start)) {
				posts.performItemClick(posts.getChildAt(i), i, posts.getItemIdAtPosition(i));
				if (entry != null)
					ItemActionsTest.click(ShadowDialog.getLatestDialog(), entry);
				return;
			}
		throw new AssertionError("no post " + start);
	}

	private static FacebookPostActivity postScreen(CustomControlView ccv) {
		tapPost(ccv, LUNCH, "Comment");
		return Robolectric.buildActivity(FacebookPostActivity.class, shadowOf(ccv).getNextStartedActivity()).setup().get();
	}

	@Test
	public void aNewPostFromThePage() {
		CustomControlView ccv = withFacebook();
		assertTrue(Phone.screen(ccv).contains("What's on your mind?"));
		((View) ItemActionsTest.page(ccv, FlyServer.FACEBOOK).findViewById(R.id.TextViewInput).getParent()).performClick();
		FbSendPopupDialog dialog = (FbSendPopupDialog) ShadowDialog.getLatestDialog();
		dialog.fbSendPopupEditText.setText("Off to the coast");
		dialog.fbSendPopupSend.performClick();
		Phone.waitFor(() -> !dialog.isShowing());
		assertTrue(Phone.screen(ccv).contains("Me\nOff to the coast"));
		assertEquals("post " + ME + ": Off to the coast", server.messages(ME, FlyServer.FACEBOOK).get(0));

		update(ccv);
		assertTrue(Phone.screen(ccv).contains(ME + "\nOff to the coast"));
	}

	@Test
	public void aCommentShowsUnderItsPostAndOnThePageAfterAnUpdate() throws Throwable {
		CustomControlView ccv = withFacebook();
		FacebookPostActivity post = postScreen(ccv);
		assertTrue(Phone.screen(post).contains("Ann\n" + LUNCH));
		post.findViewById(R.id.comment_butt).performClick(); // nothing written: the server refuses it
		ItemActionsTest.toast(ccv, R.string.error_ocurred);
		assertEquals(1, post.list.getCount());

		((EditText) post.findViewById(R.id.comm_text)).setText("Yes, at the harbour");
		post.findViewById(R.id.comment_butt).performClick();
		ItemActionsTest.toast(ccv, R.string.message_sent);
		assertTrue(Phone.screen(post).contains(LUNCH + "\n"));
		assertTrue(Phone.screen(post).contains("Me\nYes, at the harbour"));
		assertEquals("comment " + ME + ": Yes, at the harbour", server.messages(ME, FlyServer.FACEBOOK).get(0));
		IMItem lunch = (IMItem) posts(ccv).getItemAtPosition(0);
		assertFalse(graph(lunch.getReplyUrlTemplate() + "/comments").contains("Yes, at the harbour")); // the server's comment alone

		post.findViewById(R.id.cancelButton).performClick();
		update(ccv);
		posts(ccv).getChildAt(0).findViewById(R.id.TextViewCommentIndicator).performClick();
		posts(ccv);
		assertTrue(Phone.screen(ccv).contains(LUNCH + "\n"));
		assertTrue(Phone.screen(ccv).contains(ME + "\nYes, at the harbour"));
	}

	/** What the Facebook SDK keeps at that graph path. */
	private static String graph(String path) throws Throwable {
		return new Facebook().request(path, new Bundle(), "GET");
	}

	@Test
	public void likeFromThePopupThenUnlikeOnThePostsScreen() throws Throwable {
		CustomControlView ccv = withFacebook();
		String lunchLikes = ((IMItem) posts(ccv).getItemAtPosition(0)).getReplyUrlTemplate() + "/likes", none = graph(lunchLikes);
		tapPost(ccv, LUNCH, "Like");
		ItemActionsTest.toast(ccv, R.string.message_sent);
		assertEquals(none, graph(lunchLikes)); // the server's like alone, no like besides
		update(ccv);
		TextView likes = (TextView) posts(ccv).getChildAt(0).findViewById(R.id.TextViewLoveIndicator);
		assertEquals("1", likes.getText().toString());
		assertEquals(View.VISIBLE, likes.getVisibility());

		FacebookPostActivity post = postScreen(ccv);
		post.findViewById(R.id.like).performClick();
		ItemActionsTest.toast(ccv, R.string.message_sent);
		assertEquals(none, graph(lunchLikes)); // the server's unlike alone, no like besides
		update(ccv);
		assertEquals(View.INVISIBLE, posts(ccv).getChildAt(0).findViewById(R.id.TextViewLoveIndicator).getVisibility());
	}

	@Test
	public void openUrlOnlyForAPostWithALink() {
		CustomControlView ccv = withFacebook();
		server.post(ME, FlyServer.FACEBOOK, "Ann", "Menu: http://cafe.example/menu today");
		update(ccv);
		tapPost(ccv, LUNCH, null);
		assertFalse(Phone.screen(ccv).contains("Open URL"));
		ShadowDialog.getLatestDialog().dismiss();
		tapPost(ccv, "Menu", "Open URL");
		assertEquals("http://cafe.example/menu", ItemActionsTest.opened(ccv).webviewUrl);
	}

	@Test
	public void shareOnFacebookFromANewsItem() throws Throwable {
		CustomControlView ccv = withFacebook();
		ItemActionsTest.tap(ccv, ItemActionsTest.LEDGER, "Harbour bridge", "Share on Facebook");
		FacebookSendActivity send = Phone.next(ccv, FacebookSendActivity.class);
		String text = "Harbour bridge reopens after repairs " + ItemActionsTest.BRIDGE;
		assertEquals(text, ((EditText) send.findViewById(R.id.twSendPopupEditText)).getText().toString());
		send.findViewById(R.id.twSendPopupSend).performClick();
		Phone.waitFor(() -> send.isFinishing() && shadowOf(send).getResultCode() == Activity.RESULT_OK);
		Phone.back(ccv, send);
		assertFalse(graph("me/feed").contains("Harbour bridge reopens after repairs")); // posted once, through the server
		assertEquals("post " + ME + ": " + text, server.messages(ME, FlyServer.FACEBOOK).get(0));
		assertEquals(1, Util.getInstance(ccv).getSharedItemCount(ItemActionsTest.LEDGER));
	}

	@Test
	public void aTapWhileLockedShowsThePadlock() {
		CustomControlView ccv = withFacebook();
		ccv.onNewIntent(new Intent().putExtra(ccv.getString(R.string.started_by_service), true));
		tapPost(ccv, LUNCH, null);
		assertTrue(Phone.screen(ccv).contains(ccv.getString(R.string.screen_locked)));
		assertFalse(ShadowDialog.getLatestDialog() instanceof QuickContactWindow);
		ShadowDialog.getLatestDialog().dismiss(); // before its own timer does, in the next test
	}
}
