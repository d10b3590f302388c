/*
 * The start runner (stand-in for a phone with FlyScreen installed): boots Robolectric, starts the
 * server stand-in on loopback, points the app at it, taps the launcher icon and prints the screen.
 * Given -Dflyscreen.account=<phone number>:<password>, that account exists on the server and is typed
 * into the sign-in screen, then the lock screen is printed.
 *   mvn -q test -Dtest=Start [-Dflyscreen.account=15551234:secret]
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.norrinor.FlyScreen.CustomControlView;
import com.norrinor.FlyScreen.R;
import com.norrinor.FlyScreen.StartupLoginActivity;
import com.norrinor.FlyScreen.protocol.Protocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flyserver.FlyServer;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		FlyServer server = FlyServer.start();
		Phone.useServer(server);
		String account = System.getProperty("flyscreen.account");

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

	static void print(String title, Activity activity) {
		System.out.println("===== " + title + " =====");
		System.out.print(Phone.screen(activity));
	}
}
