/*
 * Stand-in for the phone: starts FlyScreen under Robolectric the way Android does (launcher intent,
 * the service it starts), and reads back what the screen shows. Used by the start runner and the tests.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrinor.FlyScreen.CustomControlView;
import com.norrinor.FlyScreen.protocol.Protocol;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import flyserver.FlyServer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

public class Phone {

	/** Points the app at the server stand-in: its own server and the outside web APIs it calls. */
	public static void useServer(FlyServer server) {
		System.setProperty("flyscreen.server", server.url());
		String twitter = server.twitterBase();
		Protocol.twitterFriendingURL = twitter + "friendships/create.json?screen_name=";
		Protocol.twitterUnFriendingURL = twitter + "friendships/destroy.json?screen_name=";
		Protocol.twitterFriendExistsURL = twitter + "friendships/exists.json?user_b=";
		Protocol.twitterFavoriteURL = twitter + "favorites/create/";
		Protocol.twitterUnFavoriteURL = twitter + "favorites/destroy/";
		Protocol.twitpicUploadURL = server.url() + "/twitpic/api/upload";
	}

	/** Taps the launcher icon: the lock screen comes up and the services it starts run. */
	public static CustomControlView launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		CustomControlView ccv = Robolectric.buildActivity(CustomControlView.class, launcher).setup().get();
		runStartedServices(ccv);
		return ccv;
	}

	/** Creates and starts each service the activity asked for, as the system would. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices(Activity activity) {
		Intent intent;
		while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
			try {
				Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				Robolectric.buildService(c, intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Brings up the screen the activity started for a result, as the system would. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(type, started).setup().get();
	}

	/** Hands a finished screen's result back to the activity that started it. */
	public static void back(Activity from, Activity finished) {
		shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** Picks the picture in the gallery the activity opened for a result, as the system's picker would. */
	public static void pickPicture(Activity from, File picture) {
		Robolectric.setupContentProvider(Pictures.class, "media").file = picture.getAbsolutePath();
		Intent picker = shadowOf(from).getNextStartedActivityForResult().intent;
		shadowOf(from).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
	}

	/** Lets the main looper (its clock keeping pace) and the app's background threads run until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts the screen shows: the activity's views, then an open dialog and the last toast. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder();
		texts(activity.getWindow().getDecorView(), sb);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			sb.append("[dialog]\n");
			texts(dialog.getWindow().getDecorView(), sb);
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			sb.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		return sb.toString();
	}

	static void texts(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		CharSequence text = null;
		if (view instanceof TextView)
			text = ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint();
		else if (view instanceof ImageView)
			text = view.getContentDescription();
		if (text != null && text.length() > 0)
			sb.append(text).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), sb);
	}
}
