/*
 * Tests the settings screens end to end: preference checkboxes and the ringtone picker writing
 * into Util, an anonymous user signing into a real account, saved update schedules rescheduling
 * the update alarm, and themes being installed, refused or dropped. Each test opens Preferences
 * from a signed-in lock screen and drives it with the inherited tap helper. It then hands the
 * outcome back with back, where onBackPressed must run before Phone.back reads the result code and
 * intent. The theme tests pin screen qualifiers, because the theme app's pictures are accepted or
 * refused by screen size.
 */
package com.norrinor.FlyScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import flyserver.FlyServer;
import phone.Phone;
import phone.ThemeApp;

import java.util.Calendar;

public class SettingsTest extends FlyTest {
	/**
	 * The account that is signed in or saved in every test. The anonymous test reaches it only
	 * through the account screen.
	 */
	static final String USER = "15551234";

	/** Back from the settings: the lock screen gets their result. */
	private static void back(CustomControlView ccv, Preferences settings) {
		// onBackPressed comes first so the settings screen sets its result; Phone.back then reads
		// that result code and intent from it.
		settings.onBackPressed();
		Phone.back(ccv, settings);
	}

	private static void screenOff() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Idling runs the service's receiver before the caller checks for a started activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachCheckBoxAndTheToneReachUtilAndTheLockScreenAndServiceFollow() {
		CustomControlView ccv = signedIn(USER, "secret");
		Util util = ccv.util;
		Preferences settings = settings(ccv);
		// Each key is tapped exactly once. A checkbox tap flips its value, so the expected line
		// below shows each default inverted: full article content, notifications and background
		// were on, and the rest were off.
		for (String key : new String[] { "disable_doubletap", "full_article_content", "tunewiki_first_position", "enable_notifications",
				"twitter_preference", "enable_vibrate", "showBackground", "enable_lockscreen" })
			tap(settings, key);
		assertEquals("true false true false true true false true", util.isDisableDoubleTapUnlock() + " " + util.isFullArticleContent() + " "
				+ util.isTunewikiFirstPosition() + " " + util.isEnableNotification() + " " + util.isTwitterNotificationOnly() + " "
				+ util.isEnableNotificationVibrate() + " " + util.isShowBackground() + " " + util.isEnableLockScreen());
		// Enabling the lock screen disables the phone's own keyguard lock.
		assertFalse(shadowOf(FlyScreenService.mKeyguardLock).isEnabled());

		tap(settings, "notification_tone");
		// The tone preference opens the system ringtone picker for a result. The picked URI is fed
		// back as if the user chose it.
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7")));
		assertEquals("content://media/internal/audio/media/7", util.getNotificationTone());
		back(ccv, settings);
		// updated waits for the lock screen to finish taking in the returned settings before the
		// screen-off check.
		updated(ccv);

		// the lock screen comes up at screen off, and a double tap no longer unlocks it
		screenOff();
		assertSame(ccv, Phone.bringUp(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
		ccv.linearLayoutClock.performClick();
		ccv.linearLayoutClock.performClick();
		// It stays locked because disable_doubletap is now on.
		assertTrue(ccv.screenLocked);

		settings = settings(ccv);
		tap(settings, "enable_lockscreen");
		// Turning the lock screen off enables the keyguard again. Earlier started activities are
		// cleared so that only the next broadcast is checked.
		assertTrue(shadowOf(FlyScreenService.mKeyguardLock).isEnabled());
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		screenOff();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Types the account and saves it; waits for the server's answer. */
	private static void save(SettingsAccountActivity account, String username, String password) {
		account.editTextLogin.setText(username);
		account.editTextPassword.setText(password);
		account.findViewById(R.id.ButtonSave).performClick();
		// A successful save finishes the account screen, and a failed one shows a dialog. Either
		// outcome ends the wait.
		Phone.waitFor(() -> account.isFinishing() || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void anAnonymousUserBecomesItsAccountWithTheRightPasswordOnly() {
		server.addAccount(USER, "secret", "", "", "");
		server.addWidget(USER, FlyServer.TWITTER);
		server.post(USER, FlyServer.TWITTER, "ann", "Lunch at noon?");
		// An anonymous user is a number starting with an asterisk and has an empty password.
		CustomControlView ccv = signedIn("*123456789", "");
		Preferences settings = settings(ccv);
		tap(settings, "accountPreference");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // Already registered?
		// The condition holds at once, so waitFor skips its loop and only idles the main looper,
		// which lets the neutral button's action start the account screen.
		Phone.waitFor(() -> true);
		SettingsAccountActivity account = Phone.next(settings, SettingsAccountActivity.class);
		// The login field starts empty instead of showing the anonymous number.
		assertEquals("", account.editTextLogin.getText().toString());

		save(account, USER, "wrong");
		assertTrue(Phone.screen(account).contains(ccv.getString(R.string.authentication_failed)));
		assertEquals("*123456789", ccv.util.getUsername());
		// The failure dialog is dismissed so the next save's wait cannot stop early on this old
		// dialog.
		ShadowDialog.getLatestDialog().dismiss();

		save(account, USER, "secret");
		assertTrue(account.isFinishing());
		Phone.back(settings, account);
		back(ccv, settings);
		updated(ccv);
		// Only the right password replaces the stored account, and the protocol then uses the same
		// user, whose Twitter post reaches the page.
		assertEquals(USER + ":secret", ccv.util.getUsername() + ":" + ccv.util.getPassword());
		assertEquals(USER, ccv.protocol.getUsername());
		assertTrue(Phone.screen(ccv).contains("Lunch at noon?"));

		settings = settings(ccv);
		tap(settings, "accountPreference");
		// Reopening the account screen shows the saved login and password.
		account = Phone.next(settings, SettingsAccountActivity.class);
		assertEquals(USER + ":secret", account.editTextLogin.getText() + ":" + account.editTextPassword.getText());
	}

	@Test
	public void updatesAreSavedAndTheAlarmRescheduledToMatch() {
		CustomControlView ccv = signedIn(USER, "secret");
		Preferences settings = settings(ccv);
		tap(settings, "updatesPreference");
		SettingsUpdatesActivity updates = Phone.next(settings, SettingsUpdatesActivity.class);
		// The defaults are frequent server-set peak updates, manual off-peak updates and a 7:00
		// start.
		assertEquals("Frequent (server set)|Manual|7:0", updates.spinnerPeakSync.getSelectedItem() + "|" + updates.spinnerOffPeakSync.getSelectedItem()
				+ "|" + updates.timePickerStartTime.getCurrentHour() + ":" + updates.timePickerStartTime.getCurrentMinute());

		// a peak time that starts in three hours: now is off-peak
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// The spinner positions map to Every 2 hours and Every 30 minutes, as the next assertion
		// confirms.
		updates.spinnerPeakSync.setSelection(3);
		updates.spinnerOffPeakSync.setSelection(1);
		// The modulo wraps past midnight. For example, at hour 22 the peak runs from 1:15 to 3:45,
		// so the current hour is off-peak.
		updates.timePickerStartTime.setCurrentHour((hour + 3) % 24);
		updates.timePickerStartTime.setCurrentMinute(15);
		updates.timePickerEndTime.setCurrentHour((hour + 5) % 24);
		updates.timePickerEndTime.setCurrentMinute(45);
		updates.findViewById(R.id.ButtonSave).performClick();
		assertTrue(updates.isFinishing());
		Util util = ccv.util;
		assertEquals("Every 2 hours|Every 30 minutes|" + (hour + 3) % 24 + ":15-" + (hour + 5) % 24 + ":45", util.getPeakSync() + "|" + util.getOffPeak()
				+ "|" + util.getHourStartTime() + ":" + util.getMinuteStartTime() + "-" + util.getHourEndTime() + ":" + util.getMinuteEndTime());
		// in starts at minus now and adds the trigger time of the update alarm, giving the gap
		// until it fires. With off-peak at 30 minutes it lands near 30 minutes.
		long in = -System.currentTimeMillis();
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) ccv.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (FlyScreenService.TIME_TO_UPDATE.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				in += alarm.triggerAtTime;
		assertTrue(in + "", in > 26 * 60000 && in <= 33 * 60000); // half an hour, give or take 3 minutes of spread
	}

	/** Change theme: the system's picker chooses the theme app, whose theme tapped is saved; returns what the settings then show. */
	private static String theme(Preferences settings, int position) {
		tap(settings, "changeTheme");
		// The chooser is answered with the first app that resolves the asked intent, which is the
		// theme app.
		Phone.pickActivity(settings);
		ThemeApp.Picker picker = Phone.next(settings, ThemeApp.Picker.class);
		// The list position selects which of the theme app's themes gets saved.
		picker.getListView().performItemClick(null, position, position);
		Phone.back(settings, picker);
		// The wait ends when a dialog titled Theme shows the outcome. The dialog is dismissed
		// after reading, so later screen reads leave it out.
		Phone.waitFor(() -> Phone.screen(settings).contains("[dialog]\nTheme\n"));
		String screen = Phone.screen(settings);
		ShadowDialog.getLatestDialog().dismiss();
		return screen;
	}

	/** Settings, Exit: the lock screen closes; the launcher icon starts it again. */
	private static CustomControlView exitAndStart(CustomControlView ccv, Preferences settings) {
		// Exit closes the lock screen. Relaunching makes it read the saved theme at start.
		tap(settings, "exitPreference");
		Phone.back(ccv, settings);
		assertTrue(ccv.isFinishing());
		ccv = Phone.launch();
		updated(ccv);
		return ccv;
	}

	private static String size(Drawable picture) {
		// The result is the drawable's intrinsic width and height as WxH, for example 320x480.
		return picture.getIntrinsicWidth() + "x" + picture.getIntrinsicHeight();
	}

	@Test
	@Config(qualifiers = "w320dp-h480dp")
	public void aThemeOfTheRightSizesDressesTheLockScreenAtItsNextStart() {
		ThemeApp.install();
		CustomControlView ccv = signedIn(USER, "secret");
		Preferences settings = settings(ccv);
		tap(settings, "aboutPreference");
		assertTrue(Phone.screen(settings).contains("Version 1.0"));
		assertTrue(theme(settings, 0).contains("New Theme has been applied."));
		ccv = exitAndStart(ccv, settings);
		// The window background, the widget title bar, the list and the footer picture all take
		// their sizes from the installed theme.
		assertEquals("320x480", size(ccv.getWindow().getDecorView().getBackground()));
		View page = ccv.pages.getChildAt(0);
		assertEquals("270x52 270x198 270x25", size(page.findViewById(R.id.TextViewWidgetTitle).getBackground()) + " "
				+ size(page.findViewById(R.id.ListView01).getBackground()) + " "
				+ size(((ImageView) page.findViewById(R.id.ImageFooter01)).getDrawable()));

		settings = settings(ccv);
		// Turning the background off takes effect at the next start, and the window then has no
		// bitmap background.
		tap(settings, "showBackground");
		ccv = exitAndStart(ccv, settings);
		assertFalse(ccv.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
	}

	@Test
	@Config(qualifiers = "w320dp-h480dp")
	public void theFirstFormatsMenuIconsThenTheDefaultThemeDeletesTheFilesAndAWrongSizeIsRefused() {
		ThemeApp.install();
		CustomControlView ccv = signedIn(USER, "secret");
		Preferences settings = settings(ccv);
		// Theme 2 also sizes the menu icons. Choosing the default theme then deletes every saved
		// png.
		assertTrue(theme(settings, 2).contains("New Theme has been applied."));
		ccv = exitAndStart(ccv, settings);
		RoboMenu menu = new RoboMenu(ccv);
		ccv.onCreateOptionsMenu(menu);
		assertEquals("34x35 38x35", size(menu.findItem(CustomControlView.MENU_UPDATE).getIcon()) + " "
				+ size(menu.findItem(CustomControlView.MENU_SETTINGS).getIcon()));

		settings = settings(ccv);
		tap(settings, "useDefaultTheme");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Default Theme selected."));
		assertEquals("", themeFiles(ccv));

		// Theme 1 fails its specification check and writes no files. The settings result code
		// still reads OK.
		assertTrue(theme(settings, 1).contains("Theme specification error."));
		assertEquals("", themeFiles(ccv));
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-hdpi")
	public void aThemeWithoutPicturesForTheScreenIsRefused() {
		ThemeApp.install();
		CustomControlView ccv = signedIn(USER, "secret");
		assertTrue(theme(settings(ccv), 0).contains("prepared for your phone screen"));
		assertEquals("", themeFiles(ccv));
	}

	/** The theme's files the lock screen has. */
	private static String themeFiles(Activity ccv) {
		StringBuilder sb = new StringBuilder();
		// Only the app's private files ending in .png count, each followed by a space. An empty
		// result means no theme files are kept.
		for (String file : ccv.fileList())
			if (file.endsWith(".png"))
				sb.append(file).append(' ');
		return sb.toString();
	}
}
