/*
 * Runs the account requests for the login, signup and settings screens. setAccount copies the
 * saved Util account onto the shared Protocol, with an anonymous user as "*" + userid. verifyLogin
 * and signup do their HTTP work on a new thread and post the outcome to a SafeHandler. The calling
 * activity invalidates that handler when destroyed. Login answers arrive as a status string in
 * obj. Signup answers arrive as an int in arg1.
 */
package com.norrinor.FlyScreen.protocol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.norrinor.FlyScreen.R;
import com.norrinor.FlyScreen.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * The account calls of the startup screens: login, signup and register later.
 * Each runs on its own thread and answers through a SafeHandler.
 */
public class ProtocolFacade {

	/**
	 * A Handler that stops delivering once its activity is gone.
	 */
	public static class SafeHandler extends Handler {
		private boolean contextValid = true;

		public void invalidateContext() {
			contextValid = false;
		}

		@Override
		public void dispatchMessage(Message message) {
			// Messages sent after invalidation are still queued but dropped at dispatch, so
			// handleMessage never touches the destroyed activity.
			if (contextValid)
				super.dispatchMessage(message);
		}
	}

	public static void showError(Activity activity, String title, String message) {
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle(title);
		ad.setMessage(message);
		// The button has no listener, so it only closes the alert, and back closes it too.
		ad.setNegativeButton("OK", null);
		ad.setCancelable(true);
		ad.show();
	}

	/**
	 * Sets the saved account on the Protocol; an anonymous user is "*" + userid without a password.
	 */
	public static Protocol setAccount(Context context) {
		Util util = Util.getInstance(context.getApplicationContext());
		Protocol protocol = Protocol.getInstance(context.getApplicationContext());
		protocol.setUserid(util.getUserid());
		// An empty saved username means no account, so userid "abc" logs in as "*abc" with an
		// empty password.
		if (util.getUsername().equals("")) {
			protocol.setUsername("*" + util.getUserid());
			protocol.setPassword("");
		} else {
			protocol.setUsername(util.getUsername());
			protocol.setPassword(util.getPassword());
		}
		return protocol;
	}

	/**
	 * Checks the saved username and password with the server; the handler gets "200", "403" or another code.
	 */
	public static void verifyLogin(Context context, final SafeHandler handler) {
		Protocol protocol = setAccount(context);
		// For an anonymous user this checks "*" + userid with an empty password.
		verifyLogin(context, protocol.username, protocol.password, handler);
	}

	/**
	 * Checks another username and password with the server (Settings' account), the saved account left as it is.
	 */
	public static void verifyLogin(Context context, final String username, final String password, final SafeHandler handler) {
		// setAccount still runs so the Protocol's userid, which sendLogin puts in the message, is
		// the saved one. The username and password go only into the request.
		final Protocol protocol = setAccount(context);
		new Thread() {
			public void run() {
				// The string code goes in obj with what 0, as SettingsAccountActivity reads it.
				handler.sendMessage(handler.obtainMessage(0, sendLogin(protocol, username, password)));
			}
		}.start();
	}

	private static String sendLogin(Protocol protocol, String username, String password) {
		try {
			// A NUL separates the two parts, so username "ab" with password "c" hashes differently
			// from "a" with "bc".
			String passwordsha1 = Protocol.sha1(username + '\0' + password);
			// Every field but version is preceded by the value getSizeInHex gives for it.
			String message = protocol.version
				+ Protocol.getSizeInHex(protocol.clientType) + protocol.clientType
				+ Protocol.getSizeInHex(protocol.clientVersion) + protocol.clientVersion
				+ Protocol.getSizeInHex(protocol.locale) + protocol.locale
				+ Protocol.getSizeInHex(protocol.userid) + protocol.userid
				+ Protocol.getSizeInHex(username) + username
				+ Protocol.getSizeInHex(passwordsha1) + passwordsha1;
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			// The whole message is wrapped again in "0000", its own size and the message, and sent
			// as the form field "request".
			nvps.add(new BasicNameValuePair("request", "0000" + Protocol.getSizeInHex(message) + message));
			HttpPost httpost = new HttpPost(Protocol.getServer() + Protocol.urlLogin);
			httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpost);
			// Only the status line is used, so the body is never read before shutdown.
			httpclient.getConnectionManager().shutdown();
			return String.valueOf(response.getStatusLine().getStatusCode());
		} catch (IOException e) {
			e.printStackTrace();
			// "600" is not an HTTP status. It is this code's marker for an I/O failure.
			return "600";
		}
	}

	/**
	 * Signs up a new account; on success the activity finishes with RESULT_OK.
	 */
	public static SafeHandler register(final Activity activity, String username, String password,
			String email, final String firstName, final String lastName) {
		final Protocol protocol = Protocol.getInstance(activity.getApplicationContext());
		protocol.setUserid(Util.getInstance(activity.getApplicationContext()).getUserid());
		// These are set on the shared Protocol for signupPost to send, and they are not saved in
		// Util here.
		protocol.setUsername(username);
		protocol.setPassword(password);
		protocol.setEmail(email);
		return signup(activity, protocol, firstName, lastName, false);
	}

	/**
	 * Signs this phone up without an account, as "*" + its device id, or + a random id when it has none.
	 */
	public static SafeHandler registerForRegisterLater(final Activity activity) {
		TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = manager.getDeviceId();
		if (imei == null || imei.equals("000000000000000"))
			imei = UUID.randomUUID().toString();
		Util util = Util.getInstance(activity.getApplicationContext());
		util.setUserid(imei);
		util.setUsername("*" + imei);
		util.setPassword("");
		// It is saved before signup, so setAccount sees a non-empty username and uses "*" + id
		// with an empty password.
		util.save();
		return signup(activity, setAccount(activity), "", "", true);
	}

	private static SafeHandler signup(final Activity activity, final Protocol protocol,
			final String firstName, final String lastName, final boolean anonymous) {
		final SafeHandler handler = new SafeHandler() {
			public void handleMessage(Message message) {
				// 200 finishes the activity. 409 means the username is taken. 600 means the
				// network failed. Any other code is a general signup failure.
				if (message.arg1 == 200) {
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
				} else if (message.arg1 == 409) {
					showError(activity, activity.getString(R.string.username_taken_header), activity.getString(R.string.username_taken));
				} else if (message.arg1 == 600) {
					showError(activity, "Error", activity.getString(R.string.network_failed));
				} else {
					showError(activity, activity.getString(R.string.signup_failed_header), activity.getString(R.string.signup_failed));
				}
			}
		};
		new Thread() {
			public void run() {
				// The signup status is sent as arg1 of a what-0 message.
				handler.sendMessage(handler.obtainMessage(0, protocol.signupPost(firstName, lastName, anonymous), 0));
			}
		}.start();
		// The handler is returned so the caller can invalidate it when it is destroyed.
		return handler;
	}
}
