package com.norrinor.FlyScreen;

import android.widget.ListView;

import com.norrinor.FlyScreen.protocol.Protocol;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import flyserver.FlyServer;
import phone.Phone;

/**
 * A phone with FlyScreen installed and the server stand-in on loopback, fresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FlyTest {
	protected FlyServer server;

	@Before
	public void startServer() throws Exception {
		Util.deleteInstance();
		Protocol.deleteInstance();
		server = FlyServer.start();
		Phone.useServer(server);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The lock screen of an account signed in earlier, after its first update. */
	protected CustomControlView signedIn(String username, String password) {
		server.addAccount(username, password, "", "", "");
		Util util = Util.getInstance(RuntimeEnvironment.getApplication());
		util.setUserid("123456789");
		util.setUsername(username);
		util.setPassword(password);
		util.save();
		CustomControlView ccv = Phone.launch();
		updated(ccv);
		return ccv;
	}

	/** The lock screen's menu, Settings: the settings screen comes up. */
	protected static Preferences settings(CustomControlView ccv) {
		ccv.onOptionsItemSelected(new RoboMenuItem(CustomControlView.MENU_SETTINGS));
		return Phone.next(ccv, Preferences.class);
	}

	/** Taps the settings' entry of that key. */
	protected static void tap(Preferences settings, String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == settings.findPreference(key))
				list.performItemClick(null, i, i);
	}

	/** Waits until the lock screen's update has been drawn. */
	protected static void updated(CustomControlView ccv) {
		Phone.waitFor(() -> !ccv.protocol.isQueueThreadRunning());
	}
}
