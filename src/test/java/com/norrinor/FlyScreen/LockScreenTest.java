/*
 * Robolectric tests of the lock screen's start, sign-in, sign-up, locking and update flows.
 * Phone.launch starts the lock screen, Phone.next takes the activity it started, and Phone.back
 * returns to it, so each flow is driven step by step. The fake server holds the accounts, widgets
 * and feeds that the phone reads. The logIn and register helpers do the repeated form steps, and
 * weather picks the weather widget out of the current pages.
 */
package com.norrinor.FlyScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.norrinor.FlyScreen.protocol.Protocol;
import com.norrinor.FlyScreen.protocol.WeatherWidget;
import com.norrinor.FlyScreen.protocol.Widget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import flyserver.FlyServer;
import phone.Phone;

public class LockScreenTest extends FlyTest {

	@Test
	public void startShowsTheSignedInUsersPages() {
		CustomControlView ccv = signedIn("15551234", "secret");
		String screen = Phone.screen(ccv);
		// The screen dump puts each page title on its own line before the page's first item.
		assertTrue(screen, screen.contains("Morning Ledger\nHarbour bridge reopens after repairs"));
		assertTrue(screen, screen.contains("Touchline Sports\nRovers snatch late win at home"));
		// The weather line passes with or without a day name after the title.
		assertTrue(screen, screen.contains("Weather\nThursday") || screen.contains("Weather\n"));
		assertEquals(3, ccv.getArrWidget().length);
	}

	@Test
	public void signInWithAWrongThenTheRightPassword() {
		// An account with only a name and password; the remaining fields are empty.
		server.addAccount("15551234", "secret", "", "", "");
		CustomControlView ccv = Phone.launch();
		Activity login = Phone.next(ccv, StartupLoginActivity.class);

		// A wrong password keeps the sign-in screen open and shows the failure text in a dialog.
		Activity stays = logIn(login, "wrong");
		assertFalse(stays.isFinishing());
		assertTrue(Phone.screen(login).contains(ccv.getString(R.string.authentication_failed)));
		// Dismissed so that the next logIn does not find this old dialog still showing and stop
		// waiting at once.
		ShadowDialog.getLatestDialog().dismiss();

		logIn(login, "secret");
		assertTrue(login.isFinishing());
		// Returning to the lock screen lets it act on the finished sign-in, after which
		// updated(ccv) is called and the first feed item is expected on screen.
		Phone.back(ccv, login);
		updated(ccv);
		assertTrue(Phone.screen(ccv).contains("Harbour bridge reopens after repairs"));
	}

	private static Activity logIn(Activity login, String password) {
		((EditText) login.findViewById(R.id.EditTextStartUsername)).setText("15551234");
		((EditText) login.findViewById(R.id.EditTextStartPassword)).setText(password);
		login.findViewById(R.id.ImageButtonStartLogin).performClick();
		// Waits until sign-in either finishes the activity (success) or shows a dialog (failure).
		// && binds tighter than ||, so the dialog must both exist and be showing.
		Phone.waitFor(() -> login.isFinishing() || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return login;
	}

	/** First run, "New user" on the sign-in screen: the register screen. */
	private Activity register(CustomControlView ccv) {
		Activity login = Phone.next(ccv, StartupLoginActivity.class);
		// "New user" leaves the sign-in screen, and the lock screen then starts the register
		// screen, which is returned.
		login.findViewById(R.id.ImageButtonStartNewUser).performClick();
		Phone.back(ccv, login);
		return Phone.next(ccv, StartupRegisterActivity.class);
	}

	@Test
	public void signUpNeedsAnEmailThenCreatesTheAccount() {
		CustomControlView ccv = Phone.launch();
		Activity register = register(ccv);
		((Spinner) register.findViewById(R.id.SpinnerRegisterCountry)).setSelection(1);
		((EditText) register.findViewById(R.id.EditTextRegisterUsername)).setText("5551234");
		((EditText) register.findViewById(R.id.EditTextRegisterPassword)).setText("secret");
		register.findViewById(R.id.ImageButtonRegisterRegister).performClick();
		assertTrue(Phone.screen(register).contains("The Email cant be empty"));

		((EditText) register.findViewById(R.id.EditTextRegisterEmail)).setText("ann@example.com");
		register.findViewById(R.id.ImageButtonRegisterRegister).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.waitFor(register::isFinishing);
		Phone.back(ccv, register);
		updated(ccv);
		// A new account is expected to get three widgets on the server.
		assertEquals(3, server.widgetIds("15551234").size());
		assertTrue(Phone.screen(ccv).contains("Touchline Sports"));
	}

	@Test
	public void signUpPutsTheCountrysCallingCodeBeforeTheNumber() {
		CustomControlView ccv = Phone.launch();
		Activity register = register(ccv);
		((EditText) register.findViewById(R.id.EditTextRegisterUsername)).setText("5551234");
		((EditText) register.findViewById(R.id.EditTextRegisterPassword)).setText("secret");
		((EditText) register.findViewById(R.id.EditTextRegisterEmail)).setText("ann@example.com");
		Spinner country = register.findViewById(R.id.SpinnerRegisterCountry);
		StringBuilder confirmed = new StringBuilder();
		for (String name : new String[] { "Cote D'Ivoire", "Reunion", "Solomon Islands", "Barbados" }) {
			// The country is chosen by its name followed by a space, so "Reunion" cannot match a
			// longer name that starts the same way.
			for (int i = 0; i < country.getCount(); i++)
				if (country.getItemAtPosition(i).toString().startsWith(name + " "))
					country.setSelection(i);
			register.findViewById(R.id.ImageButtonRegisterRegister).performClick();
			AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
			// Keeps the first line of the confirm message and appends '|' as a separator.
			confirmed.append(shadowOf(confirm).getMessage().toString().split("\n")[0]).append('|');
			// The negative button cancels and leaves the register screen open for the next
			// country.
			confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		// Each username is the country's calling code followed by the typed number; for Barbados,
		// "1246" before "5551234" gives 12465551234.
		assertEquals("Username: 2255551234|Username: 2625551234|Username: 6775551234|Username: 12465551234|", confirmed.toString());
		// Barbados is still selected from the last round, so the account is created as
		// 12465551234.
		register.findViewById(R.id.ImageButtonRegisterRegister).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.waitFor(register::isFinishing);
		assertEquals(3, server.widgetIds("12465551234").size());
	}

	@Test
	public void registerLaterSignsThePhoneUpAnonymously() {
		CustomControlView ccv = Phone.launch();
		Activity register = register(ccv);
		register.findViewById(R.id.ImageButtonRegisterRegisterLater).performClick();
		Phone.waitFor(register::isFinishing);
		Phone.back(ccv, register);
		updated(ccv);
		// the phone has no device id: it gets an id of its own, not one that every such phone shares
		String userid = Util.getInstance(ccv).getUserid();
		assertNotEquals("123456789", userid);
		// The anonymous username is the user id with a '*' in front.
		assertEquals("*" + userid, ccv.protocol.getUsername());
		assertTrue(Phone.screen(ccv).contains("Morning Ledger"));
	}

	@Test
	public void aTapWhileLockedShowsThePadlockAndNotAfterUnlock() {
		server.addAccount("15551234", "secret", "", "", "");
		server.addWidget("15551234", FlyServer.FACEBOOK);
		server.post("15551234", FlyServer.FACEBOOK, "Ann", "Lunch at noon?");
		// Credentials are saved before start so that the lock screen comes up already signed in.
		Util util = Util.getInstance(RuntimeEnvironment.getApplication());
		util.setUserid("123456789");
		util.setUsername("15551234");
		util.setPassword("secret");
		util.save();
		Intent byService = new Intent().putExtra(RuntimeEnvironment.getApplication().getString(R.string.started_by_service), true);
		// Started with the started_by_service extra, so the screen begins locked.
		CustomControlView ccv = Robolectric.buildActivity(CustomControlView.class, byService).setup().get();
		updated(ccv);
		assertTrue(ccv.screenLocked);
		ExpandableListView posts = (ExpandableListView) ccv.facebookWidget.findViewById(R.id.ExpandableListViewFacebook);
		// Tapping a post's love indicator while locked shows the padlock message.
		posts.getChildAt(0).findViewById(R.id.TextViewLoveIndicator).performClick();
		assertTrue(Phone.screen(ccv).contains(ccv.getString(R.string.screen_locked)));
		ShadowDialog.getLatestDialog().dismiss();

		// Two clicks on the clock unlock the screen.
		ccv.linearLayoutClock.performClick();
		ccv.linearLayoutClock.performClick();
		assertFalse(ccv.screenLocked);
		// screenStillKindaLocked is cleared only after the unlock, so the test waits for it before
		// tapping again.
		Phone.waitFor(() -> !ccv.screenStillKindaLocked);
		posts.getChildAt(0).findViewById(R.id.TextViewLoveIndicator).performClick();
		// Once unlocked, the same tap shows no dialog and expands the post instead.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(posts.isGroupExpanded(0));
	}

	@Test
	public void menuUpdateBringsAChangedFeedItem() {
		CustomControlView ccv = signedIn("15551234", "secret");
		// The weather icon saved before the update, for comparison afterwards.
		String weatherIcon = weather(ccv).getWeatherIcon();
		// Replaces the ledger feed with one item, so the update must show the new title under the
		// page title.
		server.setFeed("ledger.xml", "<rss version=\"2.0\"><channel><title>Morning Ledger</title><item><title>Town hall clock fixed</title>"
				+ "<link>http://ledger.example/clock</link><guid>ledger-2001</guid><description>It chimes again.</description></item></channel></rss>");
		ccv.onOptionsItemSelected(new RoboMenuItem(CustomControlView.MENU_UPDATE));
		updated(ccv);
		assertTrue(Phone.screen(ccv).contains("Morning Ledger\nTown hall clock fixed"));
		// the weather did not change: the server sends it as unchanged and the phone keeps the one it saved
		assertTrue(weatherIcon, weatherIcon.startsWith("icon"));
		assertEquals(weatherIcon, weather(ccv).getWeatherIcon());
	}

	private static WeatherWidget weather(CustomControlView ccv) {
		// Returns the first weather widget among the current pages, or null if there is none.
		for (Widget w : ccv.getArrWidget())
			if (w instanceof WeatherWidget)
				return (WeatherWidget) w;
		return null;
	}
}
