/*
 * Tests how the lock-screen service acts on its own, under Robolectric: screen-off broadcasts and
 * call-state changes, alarms that refresh feeds and raise a notification, the alarm that fetches
 * full articles, the URLs content provider, and the crash handler. Each test signs in through the
 * inherited helpers and drives events through shadows of the system services. It reads results
 * back through Phone's screen text, the reader database or the provider cursor. The private
 * helpers wrap those shadows. alarm and fire work as a pair: alarm finds a scheduled operation by
 * its intent action, and fire triggers it, then drains the main looper so the service's handlers
 * run.
 */
package com.norrinor.FlyScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.norrinor.FlyScreen.db.FlyReaderDBAdapter;
import com.norrinor.FlyScreen.protocol.Protocol;
import com.norrinor.FlyScreen.provider.UrlsProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import flyserver.FlyServer;
import phone.Phone;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What FlyScreenService does by itself: screen off, calls, scheduled updates with their notification,
 * full-article content; and the URLs provider and the crash report.
 */
public class ServiceTest extends FlyTest {

	@Test
	public void screenOffBringsUpTheLockScreenLockedButNotDuringACall() {
		CustomControlView ccv = signedIn("15551234", "secret");
		// The test starts from an unlocked lock screen, so any locked state seen later comes from
		// the screen-off path.
		ccv.unlock();
		screenOff();
		assertNull(app().getNextStartedActivity()); // the lock screen is not enabled

		Util util = Util.getInstance(ccv);
		// The setting is saved before the next broadcast, so from here on only the call state
		// decides whether the lock screen appears.
		util.setEnableLockScreen(true);
		util.save();
		// An off-hook call must keep the lock screen away even though it is now enabled.
		shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		screenOff();
		assertNull(app().getNextStartedActivity());

		// Once the call state is back to idle, the same broadcast starts the lock screen with the
		// started_by_service extra set to true.
		shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_IDLE);
		screenOff();
		Intent started = app().getNextStartedActivity();
		assertTrue(started.getBooleanExtra(ccv.getString(R.string.started_by_service), false));
		// bringUp passes the intent to the running singleTask instance through onNewIntent, so the
		// same object must come back, now locked.
		assertSame(ccv, Phone.bringUp(started));
		assertTrue(ccv.screenLocked);

		// unlocking where the phone's keyguard is still up dismisses it through BlankActivity
		shadowOf(FlyScreenService.mKeyguardManager).setinRestrictedInputMode(true);
		// Two clicks on the clock make the double tap that unlocks.
		ccv.linearLayoutClock.performClick();
		ccv.linearLayoutClock.performClick();
		assertFalse(ccv.screenLocked);
		// Because the keyguard is in restricted input mode, unlocking also starts BlankActivity to
		// get the keyguard out of the way.
		Intent dismiss = app().getNextStartedActivity();
		assertEquals(BlankActivity.class.getName(), dismiss.getComponent().getClassName());
		BlankActivity blank = Robolectric.buildActivity(BlankActivity.class, dismiss).setup().get();
		// After 400 ms with the keyguard still up, BlankActivity stays open. It finishes only
		// after the keyguard leaves restricted mode and a further 200 ms pass, so it follows the
		// keyguard's state over time rather than closing at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertFalse(blank.isFinishing());
		shadowOf(FlyScreenService.mKeyguardManager).setinRestrictedInputMode(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(blank.isFinishing());
	}

	@Test
	public void aRingingCallLowersTheLockScreenUntilTheCallEnds() {
		CustomControlView ccv = signedIn("15551234", "secret");
		shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(FlyScreenService.getInstance().loweredByCall); // the lock screen is not enabled
		shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_IDLE);

		ccv.util.setEnableLockScreen(true);
		// Once the lock screen is enabled, a ringing call moves the lock screen's task to the back
		// and marks it lowered by the call.
		shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(shadowOf(ccv).isTaskMovedToBack());
		assertTrue(FlyScreenService.getInstance().loweredByCall);

		// A call that lowered the lock screen starts it again when the call goes idle, and it
		// comes back locked.
		shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertSame(ccv, Phone.bringUp(app().getNextStartedActivity()));
		assertTrue(ccv.screenLocked);
	}

	@Test
	public void theAlarmsUpdateRedrawsThePageAndNotifies() throws Exception {
		Util util = Util.getInstance(RuntimeEnvironment.getApplication());
		// Both schedules are set before sign-in, so the first update alarm the service sets is
		// already hourly.
		util.setPeakSync("Every hour");
		util.setOffPeak("Every hour");
		util.setEnableNotificationVibrate(true);
		util.setNotificationTone("content://media/internal/audio/media/7");
		// sound registers the tone as a 500 ms medium and turns the ringer volume up. It returns a
		// list that fills with every MediaPlayer created from then on.
		List<MediaPlayer> tones = Phone.sound(util.getNotificationTone());
		CustomControlView ccv = signedIn("15551234", "secret");
		ScheduledAlarm update = alarm(FlyScreenService.TIME_TO_UPDATE);
		// The gap is measured from now, not from sign-in. For example, an alarm set 60 minutes
		// ahead with 2 minutes of spread, read a few seconds later, gives about 58 minutes, inside
		// the 56 to 63 window.
		long in = update.triggerAtTime - System.currentTimeMillis();
		assertTrue(in + "", in > 56 * 60000 && in <= 63 * 60000); // an hour, less up to 3 minutes of spread and the time since

		server.setFeed("ledger.xml", rss("Town hall clock fixed"));
		// Firing the alarm makes the service fetch the feed the server now serves. waitFor then
		// lets its background threads run until the page shows the channel title followed by the
		// new item.
		fire(update);
		Phone.waitFor(() -> Phone.screen(ccv).contains("Morning Ledger\nTown hall clock fixed"));
		Notification notification = shadowOf(notifications()).getNotification(0);
		assertEquals("Flyscreen updated for:", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Morning Ledger", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(500, shadowOf((Vibrator) ccv.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// After it fires, the update alarm is set again, so updates keep repeating.
		assertNotNull(alarm(FlyScreenService.TIME_TO_UPDATE));
		// The last player created is the one for the notification tone, and it must still be
		// playing.
		assertTrue(tones.get(tones.size() - 1).isPlaying());

		// Sending the notification's content intent starts CustomControlView with
		// started_by_notification set. bringUp routes that intent to the running instance.
		notification.contentIntent.send();
		Intent tapped = app().getNextStartedActivity();
		assertEquals(CustomControlView.class.getName(), tapped.getComponent().getClassName());
		assertTrue(tapped.getBooleanExtra("started_by_notification", false));
		assertSame(ccv, Phone.bringUp(tapped));
	}

	@Test
	public void noNotificationWhenOffAndOnlyTwitterWhenSet() {
		Util util = Util.getInstance(RuntimeEnvironment.getApplication());
		// With notifications off at sign-in, the update done during sign-in posts nothing.
		util.setEnableNotification(false);
		CustomControlView ccv = signedIn("15551234", "secret");
		assertEquals(0, shadowOf(notifications()).size());

		util.setEnableNotification(true);
		// The Twitter-only flag is saved, and both the Twitter post and a new feed item arrive.
		// The notification must then name only the Twitter widget, not Morning Ledger.
		util.setTwitterNotificationOnly(true);
		util.save();
		server.addWidget("15551234", FlyServer.TWITTER);
		server.post("15551234", FlyServer.TWITTER, "ann", "Lunch at noon?");
		server.setFeed("ledger.xml", rss("Town hall clock fixed"));
		fire(alarm(FlyScreenService.TIME_TO_UPDATE));
		Phone.waitFor(() -> Phone.screen(ccv).contains("Lunch at noon?"));
		assertEquals("Twitter @15551234", shadowOf(notifications()).getNotification(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void fullArticlesAreStoredAndAMissingOneIsAskedForAgain() {
		CustomControlView ccv = signedIn("15551234", "secret");
		server.setFeed("ledger.xml", rss("Town hall clock fixed", "Ferry moves to the north quay"));
		// The first update brings two stories. The full-content alarm must then be due within 5
		// seconds.
		fire(alarm(FlyScreenService.TIME_TO_UPDATE));
		Phone.waitFor(() -> Phone.screen(ccv).contains("Ferry moves to the north quay"));
		ScheduledAlarm full = alarm(FlyScreenService.TIME_TO_UPDATE_FULL_CONTENT);
		assertTrue(full.triggerAtTime - System.currentTimeMillis() <= 5000);

		server.setFeed("ledger.xml", rss("Town hall clock fixed")); // the ferry story has left the server's feed
		fire(full);
		// Fetching full content stores the CDATA body that rss builds for the story still on the
		// server. The story that left the feed stays absent, and the full-content alarm is set
		// again to ask for it.
		Phone.waitFor(() -> article("Town hall clock fixed") != null);
		assertEquals("<p>Town hall clock fixed, the whole story.</p>", article("Town hall clock fixed"));
		Phone.waitFor(() -> alarm(FlyScreenService.TIME_TO_UPDATE_FULL_CONTENT) != null);
		assertNull(article("Ferry moves to the north quay"));

		// When the story returns to the feed, firing the rescheduled alarm stores its article too.
		server.setFeed("ledger.xml", rss("Town hall clock fixed", "Ferry moves to the north quay"));
		fire(alarm(FlyScreenService.TIME_TO_UPDATE_FULL_CONTENT));
		Phone.waitFor(() -> article("Ferry moves to the north quay") != null);
	}

	@Test
	public void theUrlsProviderListsTheItemsOfItsFeeds() {
		CustomControlView ccv = signedIn("15551234", "secret");
		// 56613 is a feed widget the server offers for this account. The menu's update pulls it
		// in, and updated waits for that update to end.
		server.addWidget("15551234", 56613);
		ccv.onOptionsItemSelected(new RoboMenuItem(CustomControlView.MENU_UPDATE));
		updated(ccv);
		// Each row is written as column 0 (the item link), a space, column 1 (the widget id), then
		// a newline, in the provider's order.
		String expected = "http://quayside.example/2010/sailing-club 56613\nhttp://quayside.example/2010/fish-market-roof 56613\n";
		assertEquals(expected, urls());
		Protocol.deleteInstance(); // FlyScreen not running: the provider reads the cached widgets
		assertEquals(expected, urls());
	}

	@Test
	public void anUncaughtExceptionOfTheAppWritesTheCrashReport() throws Exception {
		// The default handler is swapped for a recorder, so the crash handler the app chains onto
		// records the exception instead of ending the JVM. The finally block puts the default
		// handler back.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> system = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> system.add(e)); // the phone's own, which ends the process
		try {
			CustomControlView ccv = Phone.launch();
			CustomControlView.infoForDebug = "adding widget 56613";
			File crash = new File(ccv.getFilesDir(), "crash.txt");
			// An exception with an empty stack trace has no frame from the app, so no crash.txt is
			// written for it.
			IllegalStateException foreign = new IllegalStateException("not ours");
			foreign.setStackTrace(new StackTraceElement[0]);
			crash(foreign);
			assertFalse(crash.exists());

			// This exception is built inside the test class, so its stack holds app frames. The
			// report then carries infoForDebug, the message, the stack and the cause, each under
			// its section header.
			crash(new IllegalStateException("boom", new IOException("disk full")));
			String report = new String(Files.readAllBytes(crash.toPath()));
			assertTrue(report, report.contains("infoForDebug=adding widget 56613"));
			assertTrue(report, report.contains("java.lang.IllegalStateException: boom\n\n--------- Stack trace ---------\n\n    com.norrinor.FlyScreen.ServiceTest"));
			assertTrue(report, report.contains("--------- Cause ---------\n\njava.io.IOException: disk full"));
			// Both crashes, including the one that wrote no report, still reach the handler that
			// was the default before launch.
			assertEquals(2, system.size());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
			CustomControlView.infoForDebug = null;
		}
	}

	/**
	 * Throwing on a fresh thread sends the exception to the default uncaught handler. join waits
	 * for the thread, so the report exists before the assertions read it.
	 */
	private static void crash(RuntimeException e) throws InterruptedException {
		Thread thread = new Thread(() -> {
			throw e;
		});
		thread.start();
		thread.join();
	}

	private static org.robolectric.shadows.ShadowApplication app() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	private static TelephonyManager telephony() {
		return (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static AlarmManager alarms() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	private static void screenOff() {
		// The broadcast is only queued; idling the main looper runs the service's receiver before
		// the caller checks for a started activity.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The alarm the service has set for the action, or null. */
	private static ScheduledAlarm alarm(String action) {
		// Alarms are matched by the action of the intent saved in their PendingIntent. The first
		// match wins, and null means the service set no such alarm.
		for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms())
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return a;
		return null;
	}

	/** The phone's alarm clock goes off. */
	private static void fire(ScheduledAlarm alarm) {
		shadowOf(alarms()).fireAlarm(alarm);
		// Idling runs whatever the fired alarm posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A feed of stories, each with its link and full text made from its title. */
	private static String rss(String... titles) {
		StringBuilder sb = new StringBuilder("<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>Morning Ledger</title>");
		for (String t : titles)
			sb.append("<item><title>").append(t).append("</title><link>").append(link(t)).append("</link><description>").append(t)
					.append("</description><content:encoded><![CDATA[<p>").append(t).append(", the whole story.</p>]]></content:encoded></item>");
		return sb.append("</channel></rss>").toString();
	}

	private static String link(String title) {
		// article looks content up by this same link, so rss and article must build links the same
		// way.
		return "http://ledger.example/" + title.replace(' ', '-');
	}

	/** The full article the lock screen keeps for a story, or null. */
	private static String article(String title) {
		// Each call opens its own adapter and closes it in finally, so lookups made inside waitFor
		// leave no open database behind.
		FlyReaderDBAdapter reader = new FlyReaderDBAdapter(RuntimeEnvironment.getApplication());
		reader.open();
		try {
			return reader.getContent(link(title));
		} finally {
			reader.close();
		}
	}

	private static String urls() {
		StringBuilder sb = new StringBuilder();
		// try-with-resources closes the cursor even if an assertion in the caller later fails. The
		// projection and selection are null, so the provider returns its full listing.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(UrlsProvider.CONTENT_URI, null, null, null, null)) {
			while (c.moveToNext())
				sb.append(c.getString(0)).append(' ').append(c.getString(1)).append('\n');
		}
		return sb.toString();
	}
}
