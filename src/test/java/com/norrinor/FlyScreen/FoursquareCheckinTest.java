package com.norrinor.FlyScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.norrinor.FlyScreen.foursquare.FlyFourSquare;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import phone.Phone;

public class FoursquareCheckinTest extends FlyTest {

	/** The Foursquare account in the settings, and a screen to open the check-in dialog on. */
	private Activity screen(String password) {
		server.foursquare.addUser("ann@example.com", "secret");
		Util util = Util.getInstance(RuntimeEnvironment.getApplication());
		util.setFsquareUsername("ann@example.com");
		util.setFsquarePassword(password);
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Opens the check-in dialog at the venue, types the shout, presses Check in and waits for the result dialog. */
	private static Dialog checkIn(Activity activity, String vid, String shout, boolean tellFriends) {
		FoursquareCheckinDialog checkin = new FoursquareCheckinDialog(activity, vid);
		checkin.show();
		((EditText) checkin.findViewById(R.id.shoutEditText)).setText(shout);
		((CheckBox) checkin.findViewById(R.id.tellFriendsCheckBox)).setChecked(tellFriends);
		checkin.findViewById(R.id.checkinButton).performClick();
		Phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof FoursquareResultDialog && !checkin.isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void checkInShowsTheMessageAndPoints() {
		Activity activity = screen("secret");
		Dialog result = checkIn(activity, "2201", "", true);
		String shown = Phone.screen(activity);
		assertTrue(shown, shown.contains("OK! We've got you @ Harbour Café.\nScore\n+1 For checking in\n+5 First time @ Harbour Café!\n"
				+ "Badges\nNewbie\nTotal points: 6\n"));

		result.findViewById(R.id.footer).performClick();
		assertFalse(result.isShowing());
		checkIn(activity, "2201", "", true);
		shown = Phone.screen(activity);
		assertTrue(shown, shown.contains("Harbour Café.\nScore\n+1 For checking in\nTotal points: 1\n"));
		assertFalse(shown, shown.contains("Badges"));
	}

	@Test
	public void aWrongPasswordOrNoNetworkShowsTheFailure() {
		Activity activity = screen("wrong");
		checkIn(activity, "2201", "Hello", true);
		assertTrue(Phone.screen(activity).contains(activity.getString(R.string.checkin_failed)));
		assertTrue(server.foursquare.checkins("ann@example.com").isEmpty());

		Util.getInstance(activity).setFsquarePassword("secret");
		FlyFourSquare.checkinURL = "http://127.0.0.1:1/v1/checkin"; // nothing listens there
		checkIn(activity, "2201", "Hello", true);
		assertTrue(Phone.screen(activity).contains(activity.getString(R.string.checkin_failed)));
		assertTrue(server.foursquare.checkins("ann@example.com").isEmpty());
	}

	@Test
	public void theShoutAndTheBroadcastChoicesReachFoursquare() {
		Activity activity = screen("secret");
		Util.getInstance(activity).setHasFSquareSendtotwitter(true);
		checkIn(activity, "2202", "Quiet corner & tea", false);
		checkIn(activity, "2203", "", true);
		List<String> got = server.foursquare.checkins("ann@example.com");
		assertEquals(List.of("2202 private=1 twitter=1 facebook=0: Quiet corner & tea", "2203 private=0 twitter=1 facebook=0: "), got);
	}
}
