/*
 * Robolectric tests of the pages built from the phone's own data: SMS, Gmail, calendar and hosted
 * home-screen widgets. Before each test, phoneContent sets up the fake content providers through
 * Phone and keeps the Util instance. Each test inserts rows or binds widgets, turns the page on
 * through util, signs in, and then checks the screen dump or the views. The pdu helper builds raw
 * SMS pdus for the received-SMS broadcast, text builds RemoteViews for hosted widgets, and day
 * finds a calendar cell by its text.
 */
package com.norrinor.FlyScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetHostView;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.norrinor.FlyScreen.protocol.Widget;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

import phone.Phone;

public class PhonePagesTest extends FlyTest {
	Util util;

	@Before
	public void phoneContent() {
		// Set up before any content is inserted and before util is read.
		Phone.provideContent();
		util = Util.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void smsPageShowsTheNewestAndOlderNewerFlipThroughTheInbox() {
		// Four old messages with dates 1000 to 4000 and senders ending 11 to 14, all older than
		// the two below.
		for (int i = 1; i <= 4; i++)
			Phone.insert("content://sms/inbox", "address", "+1555001" + i, "date", i * 1000L, "body", "Old " + i);
		Phone.insert("content://sms/inbox", "address", "+15550001", "date", 1000000L, "body", "See you at six");
		Phone.insert("content://sms/inbox", "address", "+15550002", "date", 2000000L, "body", "Running late");
		util.setHasSMSWidget(true);
		CustomControlView ccv = signedIn("15551234", "secret");
		// Only the newest message, "Running late", shows on the page.
		assertTrue(Phone.screen(ccv).contains("Running late"));
		assertFalse(Phone.screen(ccv).contains("See you at six"));

		// Older moves past the newest message. The next five are "See you at six" and Old 4 down
		// to Old 1, so the sender ending 14 comes first and the one ending 11 last.
		ccv.smsView.getChildAt(0).findViewById(R.id.ButtonSmsOlder).performClick();
		Phone.waitFor(() -> !Phone.screen(ccv).contains("Running late"));
		String screen = Phone.screen(ccv);
		assertTrue(screen, screen.contains("See you at six"));
		// the five shown, newest first: the oldest came in last
		assertTrue(screen, screen.indexOf("+15550013") < screen.indexOf("+15550012") && screen.indexOf("+15550012") < screen.indexOf("+15550011"));

		// Newer goes back to the page with the newest message.
		ccv.smsView.getChildAt(0).findViewById(R.id.ButtonSmsNewer).performClick();
		Phone.waitFor(() -> !Phone.screen(ccv).contains("See you at six"));
		assertTrue(Phone.screen(ccv).contains("Running late"));
	}

	@Test
	public void aReceivedSmsGoesOnTopAndReplyNeedsTheScreenUnlocked() throws Exception {
		Phone.insert("content://sms/inbox", "address", "+15550001", "date", 1000000L, "body", "See you at six");
		util.setHasSMSWidget(true);
		CustomControlView ccv = signedIn("15551234", "secret");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu("+15550003", "Are you "), pdu("+15550003", "coming?") }));
		Phone.waitFor(() -> Phone.screen(ccv).contains("Are you coming?"));
		assertFalse(Phone.screen(ccv).contains("See you at six"));

		View reply = ccv.smsView.getChildAt(0).findViewById(R.id.ButtonSmsReply);
		reply.performClick();
		Intent sendTo = shadowOf(ccv).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sendTo.getAction());
		// Reply opens a SENDTO intent addressed to the sender with the sms: scheme.
		assertEquals("sms:+15550003", sendTo.getDataString());

		// the screen went off: the service brings the lock screen up again, locked
		ccv.onNewIntent(new Intent().putExtra(ccv.getString(R.string.started_by_service), true));
		reply.performClick();
		assertTrue(Phone.screen(ccv).contains(ccv.getString(R.string.screen_locked)));
		// While locked, Reply starts no activity.
		assertNull(shadowOf(ccv).getNextStartedActivity());
		ShadowDialog.getLatestDialog().dismiss();
	}

	@Test
	public void twoPhonePagesSavedAtTheLastPositionBothShow() {
		util.setHasCalendarWidget(true);
		util.setHasSMSWidget(true);
		// the last of five pages: the account's three and these two
		util.setCalendarWidgetPosition(4);
		// Both pages are saved at position 4. The resulting order puts SMS first and Calendar
		// last.
		util.setSmsWidgetPosition(4);
		CustomControlView ccv = signedIn("15551234", "secret");
		assertEquals(5, ccv.getArrWidget().length);
		assertEquals("SMS", ccv.getArrWidget()[0].getTitle());
		assertEquals("Calendar", ccv.getArrWidget()[4].getTitle());
	}

	@Test
	public void gmailPageListsTheAccountsUnreadConversations() {
		Phone.insert("content://gmail-ls/conversations/ann@gmail.com", "subject", "Lunch on Friday", "date", 1000000L,
				"fromAddress", "0\n\nCarol", "snippet", "Noon at the pier?", "conversationLabels", "^i ^u");
		Phone.insert("content://gmail-ls/conversations/ann@gmail.com", "subject", "Old newsletter", "date", 900000L,
				"fromAddress", "0\n\nNews", "snippet", "Read already", "conversationLabels", "^i");
		Phone.insert("content://gmail-ls/conversations/bob@gmail.com", "subject", "Not for Ann", "date", 900000L,
				"fromAddress", "0\n\nDan", "snippet", "Bob's mail", "conversationLabels", "^i ^u");
		util.setHasGmailWidget(true);
		util.setGmailAccount("ann@gmail.com");
		// the Gmail page is there only up to Android 2.1: Gmail closed its conversations to other apps after it
		Phone.runsAndroid(Build.VERSION_CODES.ECLAIR_MR1 + 1);
		// Above that version the flag reads false even though it was set to true.
		assertFalse(util.isHasGmailWidget());
		Phone.runsAndroid(Build.VERSION_CODES.ECLAIR_MR1);
		CustomControlView ccv = signedIn("15551234", "secret");
		String screen = Phone.screen(ccv);
		assertTrue(screen, screen.contains("Gmail\nLunch on Friday\n"));
		// The sender part of fromAddress is shown after a "» " marker.
		assertTrue(screen, screen.contains("» Carol"));
		assertFalse(screen, screen.contains("Old newsletter") || screen.contains("Not for Ann"));

		ListView list = (ListView) ccv.pages.getChildAt(0).findViewById(R.id.ListView01);
		assertEquals(1, list.getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Tapping the conversation starts an activity in the Gmail app's package.
		assertEquals("com.google.android.gm", shadowOf(ccv).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void aCalendarDayShowsItsEventsInThePopup() {
		Calendar dentist = Calendar.getInstance();
		// The event is placed at 10:00 GMT on the 15th of the current month and lasts one hour.
		dentist.setTimeZone(TimeZone.getTimeZone("GMT"));
		dentist.set(Calendar.DAY_OF_MONTH, 15);
		dentist.set(Calendar.HOUR_OF_DAY, 10);
		Phone.insert("content://calendar/events", "title", "Dentist", "dtstart", dentist.getTimeInMillis(),
				"dtend", dentist.getTimeInMillis() + 3600000, "allDay", 0);
		util.setHasCalendarWidget(true);
		CustomControlView ccv = signedIn("15551234", "secret");
		View page = ccv.pages.getChildAt(0);

		// Tapping day 15 opens a popup that lists one event whose text ends with its title on its
		// own line.
		day(page, "15").performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		ListView events = (ListView) popup.findViewById(R.id.ListView01);
		assertEquals(1, events.getAdapter().getCount());
		assertTrue(events.getAdapter().getItem(0).toString().endsWith("\nDentist"));
		popup.findViewById(R.id.ButtonCalendarClose).performClick();
		assertFalse(popup.isShowing());

		day(page, "16").performClick();
		// Day 16 has no events, so its popup list is empty.
		assertEquals(0, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListView01)).getAdapter().getCount());
	}

	@Test
	public void homeScreenWidgetPagesHostTheirWidgets() {
		// Binds widget ids 7 and 8 to the two providers; util then assigns them to the first and
		// second native pages.
		Phone.bindWidget(7, "com.android.alarmclock/.AnalogAppWidgetProvider");
		Phone.bindWidget(8, "com.android.music/.MediaAppWidgetProvider");
		util.setHasNative1Widget(true);
		util.setNative1WidgetId(7);
		util.setNative1WidgetLabel("Clock");
		util.setHasNative2Widget(true);
		util.setNative2WidgetId(8);
		util.setNative2WidgetLabel("Music");
		CustomControlView ccv = signedIn("15551234", "secret");
		// Pushes RemoteViews to each hosted widget, so the screen must show each label followed by
		// its text.
		Phone.updateWidget(ccv.pages, 7, text("10:45"));
		Phone.updateWidget(ccv.pages, 8, text("Now playing"));
		String screen = Phone.screen(ccv);
		assertTrue(screen, screen.contains("Clock\n10:45\n") && screen.contains("Music\nNow playing\n"));

		for (int page = 0; page < 2; page++) {
			AppWidgetHostView hosted = (AppWidgetHostView) ((ViewGroup) ccv.pages.getChildAt(page).findViewById(R.id.FrameLayoutWidget)).getChildAt(0);
			// Each hosted view must belong to the host id of its own slot: id 7 to the first
			// native host and id 8 to the second.
			assertEquals(hosted.getAppWidgetId() == 7 ? Widget.HOST_ID_NATIVE1 : Widget.HOST_ID_NATIVE2, shadowOf(shadowOf(hosted).getHost()).getHostId());
		}
	}

	private static RemoteViews text(String text) {
		// Uses the framework's one-line list layout so that the hosted widget shows a single text
		// view.
		RemoteViews views = new RemoteViews("android", android.R.layout.simple_list_item_1);
		views.setTextViewText(android.R.id.text1, text);
		return views;
	}

	/**
	 * Depth-first search that returns the first TextView whose text equals the given text exactly,
	 * so "1" does not match "15"; returns null when there is none.
	 */
	private static View day(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = day(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The radio's SMS-DELIVER pdu of a text (UCS-2) from an international number. */
	private static byte[] pdu(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// Drops the leading '+', so "+15550003" gives the eight digits "15550003".
		String digits = from.substring(1);
		// The third byte is the number of digits, 8 in this example, not the number of bytes they
		// fill.
		pdu.writeBytes(new byte[] { 0, 4, (byte) digits.length(), (byte) 0x91 });
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xf) << 4 | digits.charAt(i) - '0');
		// UTF-16BE uses two bytes per character, so "Are you " gives 16 bytes.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		// The last byte of this header is the body length in bytes, and the body follows it.
		pdu.writeBytes(new byte[] { 0, 8, 0x11, 0x10, 0x21, 0x41, 0, 0, 0, (byte) body.length });
		pdu.writeBytes(body);
		return pdu.toByteArray();
	}
}
