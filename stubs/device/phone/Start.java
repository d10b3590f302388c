/*
 * The start runner (stand-in for a phone with FlyScreen installed): boots Robolectric, starts the
 * server stand-in on loopback, points the app at it, taps the launcher icon and prints the screen.
 * Given -Dflyscreen.account=<phone number>:<password>, that account exists on the server and is typed
 * into the sign-in screen, then the lock screen is printed.
 * The phone has its own content (SMS inbox, Gmail, calendar, a clock home-screen widget); given
 * -Dflyscreen.widgets=calendar,sms,gmail,widget those local widgets are on, as the gallery leaves them
 * (gmail makes the phone an Android 2.1 one, the last whose Gmail app lets FlyScreen read it).
 * The phone is an HVGA one (320x480, a size FlyScreen's themes are made for) with a theme app installed (ThemeApp).
 *   mvn -q test -Dtest=Start [-Dflyscreen.account=15551234:secret] [-Dflyscreen.widgets=sms,widget]
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.widget.EditText;
import android.widget.RemoteViews;

import com.norrinor.FlyScreen.CustomControlView;
import com.norrinor.FlyScreen.R;
import com.norrinor.FlyScreen.StartupLoginActivity;
import com.norrinor.FlyScreen.Util;
import com.norrinor.FlyScreen.protocol.Protocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import flyserver.FlyServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
public class Start {

	@Test
	public void start() throws Exception {
		FlyServer server = FlyServer.start();
		Phone.useServer(server);
		String account = System.getProperty("flyscreen.account");
		phoneContent(System.getProperty("flyscreen.widgets", ""));
		ThemeApp.install();

		CustomControlView ccv = Phone.launch();
		print("FlyScreen", ccv);
		if (shadowOf(ccv).peekNextStartedActivityForResult() != null) {
			Activity login = Phone.next(ccv, StartupLoginActivity.class);
			print("Sign-in screen", login);
			if (account == null)
				return;
			String[] user = account.split(":", 2);
			server.addAccount(user[0], user[1], "", "", "");
			((EditText) login.findViewById(R.id.EditTextStartUsername)).setText(user[0]);
			((EditText) login.findViewById(R.id.EditTextStartPassword)).setText(user[1]);
			login.findViewById(R.id.ImageButtonStartLogin).performClick();
			Phone.waitFor(() -> login.isFinishing() || Phone.screen(login).contains("[dialog]"));
			if (!login.isFinishing()) {
				print("Sign-in screen", login);
				return;
			}
			Phone.back(ccv, login);
		}
		Phone.waitFor(() -> !Protocol.getInstance(ccv).isQueueThreadRunning());
		print("Lock screen", ccv);
		server.stop();
	}

	/** The phone's own content, and the local widgets asked for turned on. */
	static void phoneContent(String widgets) {
		long now = System.currentTimeMillis();
		Phone.provideContent();
		Phone.insert("content://sms/inbox", "address", "+15550101", "date", now - 3600000, "body", "Dinner at eight?");
		Phone.insert("content://sms/inbox", "address", "+15550102", "date", now - 60000, "body", "On my way, ten minutes");
		Phone.insert("content://gmail-ls/conversations/me@gmail.com", "subject", "Trip photos", "date", now - 7200000,
				"fromAddress", "0\n\nAnn", "snippet", "Here are the photos from Saturday", "conversationLabels", "^i ^u");
		Phone.insert("content://gmail-ls/conversations/me@gmail.com", "subject", "Your receipt", "date", now - 86400000,
				"fromAddress", "0\n\nShop", "snippet", "Thanks for your order", "conversationLabels", "^i");
		Phone.insert("content://calendar/events", "title", "Team lunch", "dtstart", now, "dtend", now + 3600000, "allDay", 0);
		Phone.bindWidget(1, "com.android.alarmclock/.AnalogAppWidgetProvider");
		if (widgets.isEmpty())
			return;
		Util util = Util.getInstance(RuntimeEnvironment.getApplication());
		util.setHasCalendarWidget(widgets.contains("calendar"));
		util.setHasSMSWidget(widgets.contains("sms"));
		util.setHasGmailWidget(widgets.contains("gmail"));
		util.setGmailAccount("me@gmail.com");
		util.setHasNative1Widget(widgets.contains("widget"));
		util.setNative1WidgetId(1);
		util.setNative1WidgetLabel("Clock");
		util.save();
		if (widgets.contains("gmail"))
			Phone.runsAndroid(Build.VERSION_CODES.ECLAIR_MR1);
	}

	static void print(String title, Activity activity) {
		// the clock widget's app hands the system its views, which reach the lock screen's widget page
		RemoteViews clock = new RemoteViews("android", android.R.layout.simple_list_item_1);
		clock.setTextViewText(android.R.id.text1, android.text.format.DateFormat.format("kk:mm", System.currentTimeMillis()));
		Phone.updateWidget(activity.getWindow().getDecorView(), 1, clock);
		System.out.println("===== " + title + " =====");
		System.out.print(Phone.screen(activity));
	}
}
