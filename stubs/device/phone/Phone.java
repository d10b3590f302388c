/*
 * Stand-in for the phone: starts FlyScreen under Robolectric the way Android does (launcher intent,
 * the service it starts), and reads back what the screen shows. Used by the start runner and the tests.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.norrinor.FlyScreen.CustomControlView;
import com.norrinor.FlyScreen.protocol.Protocol;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import flyserver.FlyServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class Phone {

	/** Points the app at the server stand-in: its own server and the outside web APIs it calls. */
	public static void useServer(FlyServer server) {
		System.setProperty("flyscreen.server", server.url());
		com.norrinor.FlyScreen.foursquare.FlyFourSquare.checkinURL = server.url() + "/foursquare/v1/checkin";
		String twitter = server.twitterBase();
		Protocol.twitterFriendingURL = twitter + "friendships/create.json?screen_name=";
		Protocol.twitterUnFriendingURL = twitter + "friendships/destroy.json?screen_name=";
		Protocol.twitterFriendExistsURL = twitter + "friendships/exists.json?user_b=";
		Protocol.twitterFavoriteURL = twitter + "favorites/create/";
		Protocol.twitterUnFavoriteURL = twitter + "favorites/destroy/";
		Protocol.twitpicUploadURL = server.url() + "/twitpic/api/upload";
	}

	/** The phone's own content the app reads: the SMS inbox, the Gmail app's conversations and the calendar. */
	public static void provideContent() {
		Robolectric.setupContentProvider(PhoneContent.Sms.class, "sms");
		Robolectric.setupContentProvider(PhoneContent.Gmail.class, "gmail-ls");
		Robolectric.setupContentProvider(PhoneContent.Calendar.class, "calendar");
	}

	/** One of the phone's own apps stores a row (column, value, ...), e.g. the messaging app an SMS in content://sms/inbox. */
	public static void insert(String uri, Object... columns) {
		ContentValues row = new ContentValues();
		for (int i = 0; i < columns.length; i += 2)
			row.put((String) columns[i], String.valueOf(columns[i + 1]));
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(uri), row);
	}

	/** The phone reports this Android version, e.g. 7 (2.1, the last whose Gmail app lets other apps read its conversations). */
	public static void runsAndroid(int sdkInt) {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
	}

	/** A home-screen widget of another app (e.g. "com.android.alarmclock/.AnalogAppWidgetProvider"), bound to its id as the widget picker leaves it. */
	public static void bindWidget(int appWidgetId, String provider) {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = ComponentName.unflattenFromString(provider);
		info.initialLayout = android.R.layout.simple_list_item_1;
		shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).addBoundWidget(appWidgetId, info);
	}

	/** The widget's app updates it: the system hands its views to each host view showing it, as AppWidgetService does. */
	public static void updateWidget(View view, int appWidgetId, RemoteViews views) {
		if (view instanceof AppWidgetHostView && ((AppWidgetHostView) view).getAppWidgetId() == appWidgetId)
			((AppWidgetHostView) view).updateAppWidget(views);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				updateWidget(((ViewGroup) view).getChildAt(i), appWidgetId, views);
	}

	/** Taps the launcher icon: the lock screen comes up and the services it starts run. */
	public static CustomControlView launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		CustomControlView ccv = Robolectric.buildActivity(CustomControlView.class, launcher).setup().get();
		runStartedServices(ccv);
		return ccv;
	}

	/**
	 * Brings up the lock screen an intent of the app starts (the service's, a tapped notification's) as Android
	 * does: the running one, singleTask, gets the intent through onNewIntent; otherwise a new one is created.
	 */
	public static CustomControlView bringUp(Intent started) {
		CustomControlView running = CustomControlView.getInstance();
		if (running == null || running.getApplication() != RuntimeEnvironment.getApplication() || running.isFinishing())
			return Robolectric.buildActivity(CustomControlView.class, started).setup().get();
		ReflectionHelpers.callInstanceMethod(Activity.class, running, "onNewIntent", ClassParameter.from(Intent.class, started));
		return running;
	}

	/** A sound of the phone at the uri (a notification tone), half a second long, the ringer volume up; returns the players the app opens. */
	public static List<MediaPlayer> sound(String uri) {
		Context context = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(500, 0));
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		return players;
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

	/** The system's activity picker the activity started for a result: the app that answers the intent is chosen. */
	public static void pickActivity(Activity from) {
		Intent picker = shadowOf(from).getNextStartedActivityForResult().intent;
		Intent asked = picker.getParcelableExtra(Intent.EXTRA_INTENT);
		ActivityInfo app = from.getPackageManager().queryIntentActivities(asked, 0).get(0).activityInfo;
		shadowOf(from).receiveResult(picker, Activity.RESULT_OK, new Intent(asked).setComponent(new ComponentName(app.packageName, app.name)));
	}

	/** Hands a finished screen's result back to the activity that started it. */
	public static void back(Activity from, Activity finished) {
		int reported = Build.VERSION.SDK_INT;
		runsAndroid(RuntimeEnvironment.getApiLevel()); // Robolectric hands it on by the version it really is
		shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		runsAndroid(reported);
	}

	/** Picks the picture in the gallery the activity opened for a result, as the system's picker would. */
	public static void pickPicture(Activity from, File picture) {
		Robolectric.setupContentProvider(PhoneContent.Pictures.class, "media");
		Intent picker = shadowOf(from).getNextStartedActivityForResult().intent;
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, picture.getAbsolutePath());
		Uri uri = from.getContentResolver().insert(Uri.parse("content://media/external/images/media"), row);
		shadowOf(from).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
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
