/*
 * Lets the user change app settings and apply themes, and reports back to the activity that
 * launched it through the activity result. Each tap on a preference item either opens another
 * screen, shows a dialog, or changes the theme files. When a stored preference changes, the value
 * is copied into the shared Util settings object, and saved only if it differs. Applying a theme
 * has three steps: the user picks a theme provider, that provider returns a content URI, and a
 * background thread copies and size-checks the images. The thread reports its outcome to a
 * UI-thread Handler as a string code from "1" to "4".
 */
package com.norrinor.FlyScreen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Preferences extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	/**
	 * Default shared preferences of the application; this activity listens to them and reads the
	 * changed values back out of them in onSharedPreferenceChanged.
	 */
	SharedPreferences prefs;
	/**
	 * Util singleton that holds the app's settings. It is set at the end of onCreate, which runs
	 * before any click or preference-change callback can reach it.
	 */
	Util util;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		addPreferencesFromResource(R.xml.preferences_main);

		// The caller gets RESULT_CANCELED unless a later handler switches the result to RESULT_OK
		// or to the exit code.
		this.setResult(RESULT_CANCELED);

		Preference accountPreference = findPreference("accountPreference");
		accountPreference
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {

						// A username that starts with "*" gets a registration prompt first; any
						// other username goes straight to the account settings screen.
						if (util.getUsername().startsWith("*")) {
							AlertDialog.Builder ad = new AlertDialog.Builder(
									Preferences.this);
							ad.setTitle("Register for a FlyScreen Account");
							ad
									.setMessage("You'll be able to add"
											+ " private widgets (like Twitter, Facebook, etc.), and "
											+ "manage your account online at portal.example !");

							ad.setNegativeButton("No Thanks",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});

							ad.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

											Intent intent = new Intent(
													Preferences.this,
													StartupRegisterActivity.class);
											// Request code 101 has no branch of its own in
											// onActivityResult, so a RESULT_OK from registration
											// only sets this activity's result to RESULT_OK.
											startActivityForResult(intent, 101);
										}
									});

							ad
									.setNeutralButton("Already registered?",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													Intent intent = new Intent(
															Preferences.this,
															SettingsAccountActivity.class);
													startActivityForResult(
															intent, 0);
												}
											});

							ad.show();

						} else {
							Intent intent = new Intent(Preferences.this,
									SettingsAccountActivity.class);
							startActivityForResult(intent, 0);
						}

						return true;
					}

				});

		Preference updatesPreference = findPreference("updatesPreference");
		updatesPreference
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {

						Intent intent = new Intent(Preferences.this,
								SettingsUpdatesActivity.class);
						startActivityForResult(intent, 0);

						return true;
					}

				});

		Preference widgetsPreference = findPreference("widgetsPreference");
		widgetsPreference
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {

						Intent intent = new Intent(Preferences.this,
								GalleryActivity.class);
						startActivityForResult(intent, 0);

						return true;
					}

				});

		Preference changeTheme = findPreference("changeTheme");
		changeTheme
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {

						// ACTION_PICK_ACTIVITY lists every activity that handles the theme action.
						// The chosen activity comes back as an Intent under request code 200 and
						// is then launched under 201.
						Intent pickIntent = new Intent(
								Intent.ACTION_PICK_ACTIVITY);
						Intent themeIntent = new Intent(
								"com.norrinor.flyscreen.theme.THEME");
						pickIntent.putExtra(Intent.EXTRA_INTENT, themeIntent);
						startActivityForResult(pickIntent, 200);

						return true;
					}

				});

		Preference useDefaultTheme = findPreference("useDefaultTheme");
		useDefaultTheme
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {

						// Removing the copied theme images falls back to the built-in look, and
						// RESULT_OK tells the caller that something changed.
						deleteFilesForTheme();
						setResult(RESULT_OK);

						Toast mToast2 = Toast
								.makeText(
										Preferences.this,
										"Default Theme selected. The theme will be"
												+ " applied the next time you start Flyscreen.",
										Toast.LENGTH_LONG);

						mToast2.show();

						return true;
					}

				});

		Preference aboutPreference = findPreference("aboutPreference");
		aboutPreference
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {

						PackageManager pm = getPackageManager();
						// If the package lookup throws, version stays blank and the dialog still
						// opens.
						String version = "";
						try {
							PackageInfo pi = pm.getPackageInfo(
									getPackageName(), 0);
							version = pi.versionName;
						} catch (PackageManager.NameNotFoundException e) {
						}

						String title = "About";
						String message = "Flyscreen\n\u00A9Acme Mobile 2009-2010\n"
								+ "Version " + version
								+ "\nwww.portal.example";
						String button1String = "Close";
						AlertDialog.Builder ad = new AlertDialog.Builder(
								Preferences.this);
						ad.setTitle(title);
						ad.setMessage(message);
						ad.setPositiveButton(button1String,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
									}
								});

						ad.setCancelable(true);
						ad
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
									}
								});

						ad.show();

						return true;
					}

				});

		Preference exitPreference = findPreference("exitPreference");
		exitPreference
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {

						// The exit result is handed back to the caller, which decides what to do
						// with it.
						setResult(CustomControlView.RESULT_EXIT);
						finish();

						return true;
					}

				});

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefs.registerOnSharedPreferenceChangeListener(this);

		// Assigned after the preference listener is registered; no preference change can be
		// delivered before onCreate returns, so util is set by the time the listener runs.
		util = Util.getInstance(this.getApplicationContext());
	}

	/**
	 * Each known key is read from prefs and compared with the Util copy, and Util.save() runs only
	 * on a real change. For example, toggling "enable_vibrate" to true when Util already holds
	 * true saves nothing. Unknown keys fall through to the final commit.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		if (key.equals("disable_doubletap")) {

			boolean disable_doubletap = this.prefs.getBoolean("disable_doubletap", false);

			if (this.util.isDisableDoubleTapUnlock() != disable_doubletap) {
				this.util.setDisableDoubleTapUnlock(disable_doubletap);
				this.util.save();
			}
		} else if (key.equals("full_article_content")) {

			boolean full_article_content = this.prefs.getBoolean("full_article_content", false);

			if (this.util.isFullArticleContent() != full_article_content) {
				this.util.setFullArticleContent(full_article_content);
				this.util.save();
			}
		} else if (key.equals("tunewiki_first_position")) {

			boolean tunewiki_first_position = this.prefs.getBoolean("tunewiki_first_position", false);

			if (this.util.isTunewikiFirstPosition() != tunewiki_first_position) {
				this.util.setTunewikiFirstPosition(tunewiki_first_position);
				this.util.save();
			}
		} else if (key.equals("enable_notifications")) {

			boolean enable_notifications = this.prefs.getBoolean("enable_notifications", false);

			if (this.util.isEnableNotification() != enable_notifications) {
				this.util.setEnableNotification(enable_notifications);
				this.util.save();
			}
		} else if (key.equals("twitter_preference")) {

			boolean twitter_preference = this.prefs.getBoolean("twitter_preference", false);

			if (this.util.isTwitterNotificationOnly() != twitter_preference) {
				this.util.setTwitterNotificationOnly(twitter_preference);
				this.util.save();
			}
		} else if (key.equals("notification_tone")) {

			String notification_tone = this.prefs.getString("notification_tone", "");

			if (!this.util.getNotificationTone().equals(notification_tone)) {
				this.util.setNotificationTone(notification_tone);
				this.util.save();
			}
		} else if (key.equals("enable_vibrate")) {

			boolean enable_vibrate = this.prefs.getBoolean("enable_vibrate", false);

			if (this.util.isEnableNotificationVibrate() != enable_vibrate) {
				this.util.setEnableNotificationVibrate(enable_vibrate);
				this.util.save();
			}
		} else if (key.equals("showBackground")) {

			// Unlike the other booleans, this one defaults to true when the key is absent.
			boolean showBackground = this.prefs.getBoolean("showBackground", true);

			if (this.util.isShowBackground() != showBackground) {
				this.util.setShowBackground(showBackground);
				this.util.save();

				// This change needs a restart, so RESULT_OK signals the caller and a toast tells
				// the user.
				setResult(RESULT_OK);

				Toast mToast2 = Toast.makeText(this,
						"Background settings has been changed. The " +
						"change will be applied the next time you start Flyscreen.",
						Toast.LENGTH_LONG);

				mToast2.show();
			}
		} else if (key.equals("enable_lockscreen")) {

			boolean enable_lockscreen = this.prefs.getBoolean("enable_lockscreen", false);

			if (this.util.isEnableLockScreen() != enable_lockscreen) {
				this.util.setEnableLockScreen(enable_lockscreen);
				this.util.save();

				// The keyguard lock is a static field of FlyScreenService. Any exception from it,
				// including the field being null, is ignored, so the setting stays saved even if
				// the keyguard call fails.
				if (enable_lockscreen) {
					try {
						FlyScreenService.mKeyguardLock.disableKeyguard();
					} catch (Exception e) {

					}
				} else {
					try {
						FlyScreenService.mKeyguardLock.reenableKeyguard();
					} catch (Exception e) {

					}
				}
			}
		}

		sharedPreferences.edit().commit();
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Request 200 returns the Intent of the theme activity the user chose. Launching it under
		// 201 lets its reply, which holds the theme's "uri" extra, come back here.
		if ((requestCode == 200) && (resultCode == RESULT_OK)) {

			startActivityForResult(data, 201);

		} else if ((requestCode == 201) && (resultCode == RESULT_OK)) {

			// Setting RESULT_OK right after starting the copy tells the caller a theme change was
			// requested; the copy itself finishes later on its own thread.
			saveNewThemeFiles(data);
			setResult(RESULT_OK);

		} else if (resultCode == RESULT_OK) {

			setResult(RESULT_OK);
		}
	}

	/**
	 * Deletes every image name that either theme layout can write. deleteFile returns false for a
	 * file that does not exist, so names absent in the current theme are skipped without error.
	 */
	private void deleteFilesForTheme() {

		setResult(RESULT_OK);

		this.deleteFile("background.png");
		this.deleteFile("statusbar.png");
		this.deleteFile("menubg.png");
		this.deleteFile("widgets_icon.png");
		this.deleteFile("updt_icon.png");
		this.deleteFile("sttngs_icon.png");
		this.deleteFile("search_butt.png");
		this.deleteFile("search_buttpr.png");
		this.deleteFile("settings_butt.png");
		this.deleteFile("settings_buttpr.png");
		this.deleteFile("lefticon.png");
		this.deleteFile("righticon.png");
		this.deleteFile("background.png");
		this.deleteFile("lefticon.png");
		this.deleteFile("righticon.png");
		this.deleteFile("header.png");
		this.deleteFile("body.png");
		this.deleteFile("footer.png");
	}

	/**
	 * Progress dialog for the theme copy. onDestroy sets it to null, and the result handler checks
	 * for that so it shows no alert after the activity is gone.
	 */
	ProgressDialog dialog;

	private WindowManager windowManager;
	private Display display;

	/**
	 * Shows a non-cancelable progress dialog, then copies and checks the theme images off the UI
	 * thread. The outcome code goes to the Handler: "1" success, "2" general failure, "3" wrong
	 * image size, "4" IllegalStateException.
	 */
	private void saveNewThemeFiles(Intent data) {

		dialog = new ProgressDialog(this);
		dialog.setMessage("Applying Theme...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();

		// The Handler is created here, in onActivityResult on the UI thread, so handleMessage runs
		// on that thread and can safely dismiss dialogs and show alerts.
		final Handler handlerCall = new Handler() {
			public void handleMessage(Message msg) {

				String code = (String) msg.obj;

				if ((dialog != null) && dialog.isShowing()) {
					dialog.dismiss();
				}

				if ("1".equals(code)) {

					AlertDialog.Builder ad = new AlertDialog.Builder(
							Preferences.this);
					ad.setTitle("Theme");
					ad.setMessage("New Theme has been applied. The theme will be applied the next time you start Flyscreen.");

					ad.setNegativeButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

					ad.setCancelable(true);
					if (dialog != null) {
						ad.show();
					}

				} else if ("2".equals(code)) {
					AlertDialog.Builder ad = new AlertDialog.Builder(
							Preferences.this);
					ad.setTitle("Theme");
					ad
							.setMessage("An error has occurred. Please try again. Make sure the theme you are trying to use is prepared for your phone screen");

					ad.setNegativeButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

					ad.setCancelable(true);
					if (dialog != null) {
						ad.show();
					}
				} else if ("3".equals(code)) {
					AlertDialog.Builder ad = new AlertDialog.Builder(
							Preferences.this);
					ad.setTitle("Theme");
					ad
							.setMessage("Theme specification error."
									+ "  Please contact your theme provider for assistance.");

					ad.setNegativeButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

					ad.setCancelable(true);
					if (dialog != null) {
						ad.show();
					}

				} else if ("4".equals(code)) {
					AlertDialog.Builder ad = new AlertDialog.Builder(
							Preferences.this);
					ad.setTitle("Theme");
					ad
							.setMessage("Theme requires update."
									+ " Please contact your theme provider for assistance.");

					ad.setNegativeButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

					ad.setCancelable(true);
					if (dialog != null) {
						ad.show();
					}
				}
			}
		};

		windowManager = getWindowManager();
		display = windowManager.getDefaultDisplay();

		// The file copying and image decoding run here so the progress dialog stays responsive.
		Thread thread = new Thread() {

			@Override
			public void run() {

				Cursor c = null;
				try {

					display.getWidth();
					// Screen height selects the set of theme columns. Only heights 480, 800 and
					// 854 are supported in the multi-resolution layout.
					int HEIGHT = display.getHeight();
					String uriString = data.getStringExtra("uri");
					Uri uri = Uri.parse(uriString);
					c = getContentResolver().query(uri, null, null,
							null, null);

					// An empty cursor skips every copy and falls through to the success code "1".
					if (c.moveToFirst()) {
						String n1 = c.getString(1);
						// When column 1 holds "2", columns 2 to 14 are image URIs for each
						// resolution. Any other value means column 1 is itself the background URI,
						// followed by nine more single-size images.
						if ("2".equals(n1)) {
							// At height 480 the code reads columns 2, 5, 7, 9, 11 and 13, and
							// expects a 480x320 background and 64x64 icons.
							if (HEIGHT == 480) {
								String n2 = c.getString(2);
								saveFile(n2, "background.png", 480, 320);
								String n5 = c.getString(5);
								saveFile(n5, "lefticon.png", 64, 64);
								String n7 = c.getString(7);
								saveFile(n7, "righticon.png", 64, 64);
								String n9 = c.getString(9);
								// An empty string in a header, body or footer column means the
								// theme leaves out that part, and no file is written for it.
								if (!"".equals(n9)) {
									saveFile(n9, "header.png", 52, 270);
								}
								String n11 = c.getString(11);
								if (!"".equals(n11)) {
									saveFile(n11, "body.png", 198, 270);
								}
								String n13 = c.getString(13);
								if (!"".equals(n13)) {
									saveFile(n13, "footer.png", 25, 270);
								}
							} else if ((HEIGHT == 800) || (HEIGHT == 854)) {
								String n6 = c.getString(6);
								saveFile(n6, "lefticon.png", 96, 96);
								String n8 = c.getString(8);
								saveFile(n8, "righticon.png", 96, 96);
								if (HEIGHT == 800) {
									String n3 = c.getString(3);
									saveFile(n3, "background.png", 800, 480);
								} else {
									String n4 = c.getString(4);
									saveFile(n4, "background.png", 854, 480);
								}
								String n10 = c.getString(10);
								if (!"".equals(n10)) {
									saveFile(n10, "header.png", 72, 406);
								}
								String n12 = c.getString(12);
								if (!"".equals(n12)) {
									saveFile(n12, "body.png", 404, 406);
								}
								String n14 = c.getString(14);
								if (!"".equals(n14)) {
									saveFile(n14, "footer.png", 49, 406);
								}
							} else {
								// Any other height is reported to the user as the general error
								// "2".
								throw new Exception("the theme has no pictures for a screen height of " + HEIGHT);
							}
						} else {
							String n2 = c.getString(2);
							String n3 = c.getString(3);
							String n4 = c.getString(4);
							String n5 = c.getString(5);
							String n6 = c.getString(6);
							String n7 = c.getString(7);
							String n8 = c.getString(8);
							String n9 = c.getString(9);
							String n10 = c.getString(10);
							saveFile(n1, "background.png", 480, 320);
							saveFile(n2, "lefticon.png", 96, 96);
							saveFile(n3, "righticon.png", 96, 96);
							saveFile(n4, "widgets_icon.png", 32, 28);
							saveFile(n5, "updt_icon.png", 35, 34);
							saveFile(n6, "sttngs_icon.png", 35, 38);
							saveFile(n7, "search_butt.png", 35, 35);
							saveFile(n8, "search_buttpr.png", 35, 35);
							saveFile(n9, "settings_butt.png", 35, 35);
							saveFile(n10, "settings_buttpr.png", 35, 35);
						}
					}
				} catch (WrongSizeException e) {
					if ((dialog != null) && dialog.isShowing()) {
						dialog.dismiss();
					}

					try {
						deleteFilesForTheme();
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					Message msg = handlerCall.obtainMessage(3, "3");
					handlerCall.sendMessage(msg);
					return;
				} catch (IllegalStateException e) {
					if ((dialog != null) && dialog.isShowing()) {
						dialog.dismiss();
					}
					try {
						deleteFilesForTheme();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					Message msg = handlerCall.obtainMessage(4, "4");
					handlerCall.sendMessage(msg);
					return;
				} catch (Exception e) {
					e.printStackTrace();
					if ((dialog != null) && dialog.isShowing()) {
						dialog.dismiss();
					}
					try {
						deleteFilesForTheme();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					Message msg = handlerCall.obtainMessage(2, "2");
					handlerCall.sendMessage(msg);
					return;
				} finally {
					if (c != null)
						c.close();
				}

				Message msg = handlerCall.obtainMessage(1, "1");
				handlerCall.sendMessage(msg);
			}
		};
		thread.start();
	}

	/**
	 * Copies one image from a content URI into a private app file, then decodes it and checks its
	 * size. It accepts the given heigth x width or the size reduced by 1.5. A mismatch throws
	 * WrongSizeException and leaves the file on disk; the caller's catch block then deletes it.
	 */
	private void saveFile(String uri, String filename, int heigth, int width)
			throws Exception {

		int ch;
		// Copies one byte per call to read and write until read returns -1 at end of stream.
		InputStream fis = getContentResolver().openInputStream(
				Uri.parse(uri));
		FileOutputStream fos = openFileOutput(filename, MODE_PRIVATE);

		while ((ch = fis.read()) != -1) {
			fos.write(ch);
		}

		fis.close();
		fos.close();
		// The copy is decoded from the saved file, so the size check applies to exactly what was
		// stored.
		FileInputStream fisReader = openFileInput(filename);
		Drawable d = Drawable.createFromStream(fisReader, filename);
		// For 480 and 320, the reduced size is floor(320.0)=320 and floor(213.33)=213. The
		// accepted sizes are then 480x320, 320x213, 320x214 and 321x214; for 64x64, they are
		// 64x64, 42x42, 42x43 and 43x43.
		int lowheigth = (int) Math.floor(heigth / 1.5);
		int lowwidth = (int) Math.floor(width / 1.5);

		// Accept either the full size or the 1.5x smaller size, with one pixel of rounding slack
		if (((heigth != d.getIntrinsicHeight()) || ((width != d
				.getIntrinsicWidth()))))
			if ((lowheigth != d.getIntrinsicHeight())
					|| ((lowwidth != d.getIntrinsicWidth())))
				if ((lowheigth != d.getIntrinsicHeight())
						|| ((lowwidth != d.getIntrinsicWidth() - 1)))
					if ((lowheigth != d.getIntrinsicHeight() - 1)
							|| ((lowwidth != d.getIntrinsicWidth() - 1))) {
						fisReader.close();

						throw new WrongSizeException("wrong size");
					}
		fisReader.close();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Clearing dialog stops the theme Handler from opening alerts on a destroyed activity if
		// the copy finishes late.
		this.dialog = null;
	}

	/**
	 * Marks an image whose decoded size fails the check in saveFile, so the thread can report it
	 * as code "3" instead of the general error.
	 */
	private class WrongSizeException extends Exception {
		public WrongSizeException(String string) {
			super(string);
		}
	}

}
